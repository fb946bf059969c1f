import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Lance Main.main dans un dossier d'application temporaire, sans écran : une boîte de dialogue y fait échouer le test. */
class MainTest {

	@TempDir
	Path temporaire;
	Path dossier;
	Path lancement;
	String userDir = System.getProperty("user.dir");

	@BeforeEach
	void preparerDossier() throws Exception {
		// Un espace dans le chemin : il doit rester dans un seul mot.
		dossier = Files.createDirectories(temporaire.resolve("dossier app"));
		lancement = dossier.resolve("lancement.txt");
		System.setProperty("user.dir", dossier.toString());
	}

	@AfterEach
	void restaurer() {
		System.setProperty("user.dir", userDir);
	}

	/** Un jre/bin/java qui écrit ses arguments, un par ligne, dans lancement.txt. */
	void installerJava() throws Exception {
		Path java = Files.createDirectories(dossier.resolve("jre/bin")).resolve("java");
		ecrire(java, "#!/bin/sh\nprintf '%s\\n' \"$@\" > \"$0.tmp\" && mv \"$0.tmp\" '" + lancement + "'\n");
		assertTrue(java.toFile().setExecutable(true));
	}

	static void ecrire(Path fichier, String contenu) throws Exception {
		Files.write(fichier, contenu.getBytes(StandardCharsets.UTF_8));
	}

	List<String> attendreLancement() throws Exception {
		for (int i = 0; i < 100 && !Files.exists(lancement); i++) {
			Thread.sleep(100);
		}
		return Files.readAllLines(lancement, StandardCharsets.UTF_8);
	}

	@Test
	void lancementTransmetLesArguments() throws Exception {
		installerJava();
		ecrire(dossier.resolve("run.jar"), "run");
		Main.main(new String[] {"/chemin avec espace/f.grl", "-option"});
		List<String> arguments = attendreLancement();
		assertTrue(arguments.contains("-Djdk.http.auth.tunneling.disabledSchemes="), arguments.toString());
		// 80 % des 16 Go au total du faux "free" (src/test/bin), pas du seul Go libre.
		assertTrue(arguments.contains("-Xmx13g"), arguments.toString());
		int jar = arguments.indexOf("-jar");
		assertEquals(dossier + File.separator + "run.jar", arguments.get(jar + 1));
		assertEquals("/chemin avec espace/f.grl", arguments.get(jar + 2));
		assertEquals("-option", arguments.get(jar + 3));
		assertEquals(jar + 4, arguments.size());
	}

	@Test
	void miseAJourRemplaceRunJar() throws Exception {
		installerJava();
		ecrire(dossier.resolve("run.jar"), "ancien");
		ecrire(dossier.resolve("run-new.jar"), "nouveau");
		Main.main(new String[0]);
		assertEquals("nouveau", new String(Files.readAllBytes(dossier.resolve("run.jar")), StandardCharsets.UTF_8));
		assertFalse(Files.exists(dossier.resolve("run-new.jar")));
		assertTrue(attendreLancement().contains("-jar"));
	}

	@Test
	void miseAJourBloqueeAvecFichierLanceSansDemander() throws Exception {
		installerJava();
		// Un dossier non vide ne peut pas être supprimé : run.jar est bloqué.
		ecrire(Files.createDirectories(dossier.resolve("run.jar")).resolve("occupe"), "");
		ecrire(dossier.resolve("run-new.jar"), "nouveau");
		String fichier = dossier.resolve("projet.grs").toString();
		Main.main(new String[] {fichier});
		List<String> arguments = attendreLancement();
		assertEquals(fichier, arguments.get(arguments.size() - 1));
		assertTrue(Files.exists(dossier.resolve("run-new.jar")));
	}

	@Test
	void echecDuLancementSansMessagePourUnFichierGrimport() {
		// Pas de jre/ : exec échoue, et aucune boîte de dialogue ne s'ouvre pour un .grl.
		Main.main(new String[] {"/tmp/projet.grl"});
		assertFalse(Files.exists(lancement));
	}

	@Test
	void raisonsDeLEchecDeSuppression() throws Exception {
		File dossierPlein = dossier.toFile();
		Path fichier = dossier.resolve("run.jar");
		ecrire(fichier, "run");
		assertEquals("It doesn't exist in the first place.", Main.getReasonForFileDeletionFailureInPlainEnglish(new File(dossierPlein, "absent")));
		assertEquals("It's a directory and it's not empty.", Main.getReasonForFileDeletionFailureInPlainEnglish(dossierPlein));
		assertEquals("Grimport Crawler is already open or the write permissions are not assigned to the run.jar.", Main.getReasonForFileDeletionFailureInPlainEnglish(fichier.toFile()));
	}
}
