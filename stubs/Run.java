// Bouchon (stand-in) de run.jar : l'application lancée par le lanceur, qu'on ne peut pas avoir ici.
// Il écrit dans run-lancement.txt, dans son dossier de travail, les arguments reçus (un par ligne)
// puis son tas maximum (Runtime.maxMemory()), pour montrer ce que le lanceur a calculé.

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;

public class Run {

	public static void main(String[] args) throws IOException {
		PrintWriter sortie = new PrintWriter(new OutputStreamWriter(new FileOutputStream("run-lancement.txt"), "UTF-8"));
		for (String argument : args) {
			sortie.println(argument);
		}
		sortie.println("maxMemory=" + Runtime.getRuntime().maxMemory());
		sortie.close();
	}
}
