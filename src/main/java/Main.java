/*
 * Launches run.jar in a separate JVM from the jre folder under the working directory, after first
 * trying to replace it with run-new.jar when that file exists. If the old jar cannot be deleted
 * and the first argument does not look like a file path, a dialog lets the user go on or kill Java
 * processes. The heap limit comes from the physical memory that an OS command reports (wmic, free
 * -g or sysctl), scaled to 80% with a floor of 1 GB. The static helpers below build paths, run
 * commands, read their output and match regexes for main.
 */
import com.sun.jna.Platform;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JOptionPane;

public class Main {

    public static void main(String[] args) {

		String nouveauRun = dossierApplication() + "run-new.jar";
		String cheminRun = dossierApplication() + "run.jar";

		// Mise à jour : si "run-new.jar" existe, il remplace "run.jar".
		if (fichierExite(nouveauRun)) {
			// Essayer de supprimer l'ancien.
			File fichierAncienRun = new File(cheminRun);
			// This counts as success when the delete worked or when run.jar was never there, so an
			// install holding only run-new.jar still gets renamed.
			boolean success = fichierAncienRun.delete() || !fichierAncienRun.exists();
			if (success && !fichierExite(cheminRun)) {
				// Suppression réussie. Renommer le "run-new.jar" en "run.jar"
				System.out.println("rename " + nouveauRun + "->" + cheminRun);
				File fichier = new File(nouveauRun);
				// If the rename fails, run-new.jar is left in place and the swap is tried again on
				// the next launch.
				if (fichier.renameTo(new File(cheminRun))) {
					supprimer(nouveauRun);
				}
			}
			else
			{
				// Le fichier run.jar est bloqué et ne peut pas être remplacé.
				if ( !(args != null && args.length >= 1 && trouverTxtReturnNull("^(.*(/|\\\\))([^\\\\/]*)$", args[0], 1) != null && !args[0].contains("http://") && !args[0].contains("https://") && args[0].length() > 3) ) {
					// Pas de fichier Grimport en argument : l'utilisateur choisit entre lancer l'ancien run.jar ou fermer les processus Java.
					String[] choix = {"Launch Grimport Editor", "Kill all Java processes"};
					int reponse = JOptionPane.showOptionDialog(null, "Impossible to update Grimport Crawler because the file " + cheminRun + " is blocked.\n" + getReasonForFileDeletionFailureInPlainEnglish(fichierAncienRun), 
						"It will not be possible to update Grimport", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE, null, choix, choix[0]);
					// Index 1 is the second button. Closing the dialog returns -1, which, like
					// index 0, goes on to launch the existing run.jar.
					if(reponse==1) {
						// Ferme toutes les applications Java.
						ligneCommande(isWindows() ? "taskkill /F /IM java.exe" : "pkill -f java");
						System.exit(0);
					}
				}
				else {
					// Fichier Grimport en argument : on le lance avec l'ancien "run.jar" sans demander.
					System.out.print("Fichier grimport");
				}
			}
		}

		Runtime runtime = Runtime.getRuntime();
		
		//Version 32 ou 64 bits
		String archBit = System.getProperty("sun.arch.data.model");

		if(archBit!=null) { archBit = archBit.trim(); }
		// The 40 GB default stays when the OS is not recognised or the command output does not
		// match, giving a 32 GB heap after scaling.
		Double maxRAM = 40.0;		
		if(isWindows()) {
			String retourCMD = ligneCommandeRetour("wmic computersystem get totalphysicalmemory");
			if(retourCMD!=null) {
				Pattern p = Pattern.compile("TotalPhysicalMemory\\s+([0-9]+)", Pattern.DOTALL | Pattern.MULTILINE | Pattern.CASE_INSENSITIVE);
				Matcher m = p.matcher(retourCMD);
				if(m.find()) {
					// wmic reports bytes, so 17179869184 / 1024^3 gives 16.0.
					maxRAM = Double.parseDouble(m.group(1)) / (1024.0 * 1024.0 * 1024.0);
				}	    		    	
			}
		}	    	
		else if (isLinux()) {
			String retourCMD = ligneCommandeRetour("free -g");
			if(retourCMD!=null) {
				Pattern p = Pattern.compile("Mem\\s*:\\s+([0-9]+)\\s+", Pattern.DOTALL | Pattern.MULTILINE | Pattern.CASE_INSENSITIVE);
				Matcher m = p.matcher(retourCMD);
				if(m.find()) {
					// free -g already prints whole gigabytes, rounded down, and the first number
					// after Mem: is the total column.
					maxRAM = Double.parseDouble(m.group(1));
				}	    		    	
			}    		
		}
		else if(isMac()) {
			String retourCMD = ligneCommandeRetour("sysctl -n hw.memsize");
			if(retourCMD!=null) {
				// hw.memsize is a byte count, converted to gigabytes like the Windows value.
				maxRAM = Double.parseDouble(retourCMD.trim()) / (1024.0 * 1024.0 * 1024.0);
			}
		}

		// Donne 80% seulement de la RAM maximum.
		maxRAM = maxRAM * 0.8;
		// For example, 16 GB detected becomes 12.8, while 1 GB becomes 0.8 and is raised to 1.
		if (maxRAM < 1) {
			maxRAM = 1.0;
		}
		String executable = "Grimport-Crawler.exe";
		String architecture = "x64";
		// Only a reported data model other than 64 selects x86. When the property is missing, the
		// x64 values stay.
		if (archBit != null && !archBit.equals("64")) {
			executable = "Grimport-Crawler-x86.exe";
			architecture = "x86";
		}
		ArrayList<String> commandes = new ArrayList<String>();
		// With no fraction digits and no grouping, the value prints as a plain rounded integer, so
		// 12.8 gives -Xmx13g.
		DecimalFormat df = new DecimalFormat();
		df.setMinimumFractionDigits(0);
		df.setMaximumFractionDigits(0);
		df.setGroupingUsed(false);
		// The quoted paths let the application folder contain spaces. On Windows,
		// java.library.path points to lib\x64\ or lib\x86\, relative to the working directory.
		commandes.add("\"" + dossierApplication() + "jre" + (isWindows() ? "\\" : "/") + "bin" + (isWindows() ? "\\" : "/") + "java" + "\"" + (isWindows() ? ( " -Djava.library.path=lib\\" + architecture + "\\") : "") + " -Djdk.http.auth.tunneling.disabledSchemes=\"\" -Djdk.http.auth.proxying.disabledSchemes=\"\" -Dsun.net.http.allowRestrictedHeaders=true -Djdk.tls.client.protocols=\"TLSv1,TLSv1.1,TLSv1.2,TLSv1.3\" -Xms2g -Xmx" + df.format(maxRAM) + "g -Dhttps.protocols=\"TLSv1,TLSv1.1,TLSv1.2,TLSv1.3\" -XX:-DontCompileHugeMethods -Dfile.encoding=UTF-8 -Dorg.apache.pdfbox.rendering.UsePureJavaCMYKConversion=true" + (isLinux() ? " -Djava.library.path=/opt/opencv/build/lib/" : "") + " -jar \"" + dossierApplication() + "run.jar" + "\"");
		// Hors Windows, exec ne relit pas la ligne : la découper en mots comme le ferait un shell.
		if(!isWindows()) { commandes = decouperMots(commandes.get(0)); }
		// Arguments are appended after the split as separate elements, so an argument containing
		// spaces stays one word.
		for(int i=0;i<args.length;i++) {
			commandes.add(args[i]);
		}
		System.out.println(commandes.toString());
		try {
			// The child is started but not waited for, and its output streams are not read here.
			runtime.exec(commandes.toArray(new String[commandes.size()]));
		} catch (IOException e) {
			boolean isFichierGrimport = false;
			// Arguments avec une extension de fichier Grimport : pas de message.
			if(args!=null && (String.join(" ", args).contains(".grl") || String.join(" ", args).contains(".grs") || String.join(" ", args).contains(".grc"))) { isFichierGrimport = true; }
			if(!isFichierGrimport) { mess("No run.jar found"); }
			e.printStackTrace();
		}
    }

	/**
	 * Donne la raison probable pour laquelle un fichier n'a pas pu être effacé.
	 *
	 * @param file le fichier qui n'a pas pu être effacé
	 * @return la raison, en anglais
	 */
	public static String getReasonForFileDeletionFailureInPlainEnglish(File file) {

		try {
			if ( !file.exists())
				return "It doesn't exist in the first place.";

			// A non-empty directory cannot be removed by File.delete, which is why it gets its own
			// reason.
			if (file.isDirectory() && file.list().length > 0)
				return "It's a directory and it's not empty.";

			// This is reached for an existing plain file or an empty directory.
			return "Grimport Crawler is already open or the write permissions are not assigned to the run.jar.";
		}
		catch (SecurityException e) {
			// File.exists throws SecurityException when a security manager denies read access.
			return "We're sandboxed and don't have filesystem access.";
		}
	}


	// Utils.
	static boolean fichierExite(String fichier) {
		File f = new File(fichier);
		// Directories count as absent, so a folder named run-new.jar does not trigger the swap.
		if (f.exists() && !f.isDirectory()) {
			return true;
		}
		else {
			return false;
		}
	}

	/** Boite de dialogue avec juste un message. 
	 * @param message le message à afficher
	 */
	static void mess(Object message) {
		JOptionPane.showMessageDialog(null, message);
	}

	public static String dossierApplication() {
		// The path is based on the working directory, not on the jar's location, so launching from
		// another folder looks for run.jar and jre there.
		return System.getProperty("user.dir") + File.separator;
	}

	public static String dossierUser() {
		String chemin = System.getProperty("user.home");
		if(chemin.indexOf("/")!=-1) {
			chemin = chemin + "/";
		}
		else {
			chemin = chemin + "\\";
		}
		return chemin;
	}

	static void supprimer(String fichier) {
		System.out.println("suppr "+fichier);
		File f = new File(fichier);
		try {
			// Failures are only printed, so the caller continues whether or not the file was
			// removed.
			delete(f);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	static void delete(File f) throws IOException {
		if (f.isDirectory()) {
			// Children are deleted first because File.delete fails on a non-empty directory.
			for (File c : f.listFiles())
				delete(c);
		}
		if (!f.delete())
			throw new FileNotFoundException("Failed to delete file: " + f);
	}

	static void ligneCommande(String commande) {
		try {
			// The command starts and this method returns at once, without waiting for it.
			Process p = Runtime.getRuntime().exec(commande);
			new BufferedReader(new InputStreamReader(p.getInputStream()));
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	static void ligneCommandePlusStable(String commande) {
		try {
			Runtime runtime = Runtime.getRuntime();
			final Process process = runtime.exec(commande);
			// Two threads drain stdout and stderr at the same time so the child does not stall on
			// a full pipe, and each echoed line gets a trailing period.
			new Thread() {
				public void run() {
					try {
						BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
						String line = "";
						try {
							while ((line = reader.readLine()) != null) {
								System.out.println(line + ".");
							}
						} finally {
							reader.close();
						}
					} catch (IOException ioe) {
						ioe.printStackTrace();
					}
				}
			}.start();

			new Thread() {
				public void run() {
					try {
						BufferedReader reader = new BufferedReader(new InputStreamReader(process.getErrorStream()));
						String line = "";
						try {
							while ((line = reader.readLine()) != null) {
								System.out.println(line + ".");
							}
						} finally {
							reader.close();
						}
					} catch (IOException ioe) {
						ioe.printStackTrace();
					}
				}
			}.start();
		}
		catch(IOException e) {
			e.printStackTrace();
		}
	}

	static String ligneCommandeRetour(String ligne) {
		StringBuilder sb = new StringBuilder();
		try {
			Process p = Runtime.getRuntime().exec(ligne);
			BufferedReader out = new BufferedReader(new InputStreamReader(p.getInputStream()));

			int value =0;
			// Characters are read until end of stream, which comes when the process closes its
			// output. Stderr is not read, and if exec fails the result is an empty string.
			while ((value = out.read()) != -1) {
				char c = (char) value;
				sb.append(c);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return sb.toString();
	}

	static boolean isWindows() {
		// These checks delegate to JNA's Platform, which the other OS checks in main also use.
		return Platform.isWindows();
	}	
	static boolean isLinux() {
		return Platform.isLinux();
	}	
	static boolean isMac() {
		return Platform.isMac();
	}

	/** Découpe une ligne de commande en mots comme un shell : espaces hors guillemets, guillemets retirés.
	 * @param ligne la ligne de commande
	 * @return les mots
	 */
	static ArrayList<String> decouperMots(String ligne) {
		// For example, a "b c" -x="" becomes [a, b c, -x=]. Tabs are not separators.
		ArrayList<String> mots = new ArrayList<String>();
		StringBuilder mot = new StringBuilder();
		boolean entreGuillemets = false;
		boolean dansMot = false;
		for (char c : ligne.toCharArray()) {
			// A quote toggles quoted mode and marks a word as started, so "" alone yields an empty
			// word, and the quotes themselves are never copied.
			if (c == '"') {
				entreGuillemets = !entreGuillemets;
				dansMot = true;
			}
			else if (c == ' ' && !entreGuillemets) {
				// A run of spaces adds no empty words, because dansMot is false after the first
				// one.
				if (dansMot) {
					mots.add(mot.toString());
					mot.setLength(0);
					dansMot = false;
				}
			}
			else {
				mot.append(c);
				dansMot = true;
			}
		}
		if (dansMot) {
			mots.add(mot.toString());
		}
		return mots;
	}

	static String trouverTxt(String regex, String rechercherDans, int idMasque) {
		Pattern p = Pattern.compile(regex, Pattern.DOTALL | Pattern.MULTILINE | Pattern.CASE_INSENSITIVE);
		Matcher m = p.matcher(rechercherDans);
		// find takes the first match anywhere in the text. The chosen group may be null if it did
		// not take part, and an idMasque above the group count throws.
		if (m.find()) {
			return m.group(idMasque);
		}
		else {
			// No match gives an empty string here.
			return "";
		}
	}

	static String trouverTxtReturnNull(String regex, String rechercherDans, int idMasque) {
		Pattern p = Pattern.compile(regex, Pattern.DOTALL | Pattern.MULTILINE | Pattern.CASE_INSENSITIVE);
		Matcher m = p.matcher(rechercherDans);
		if (m.find()) {
			return m.group(idMasque);
		}
		else {
			// Returning null lets the caller tell no match apart from an empty group. main relies
			// on this to detect a path-like argument.
			return null;
		}
	}
}
