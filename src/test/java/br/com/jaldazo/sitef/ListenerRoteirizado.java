package br.com.jaldazo.sitef;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Listener with scripted answers for the tests: each collecting command takes the next answer, and
 * -1 is returned once they run out. Records every command, text and result it receives.
 */
public class ListenerRoteirizado implements ICliSiTefListener {
	private final LinkedList<String> respostas;
	public final List<Integer> comandos = new ArrayList<Integer>();
	public final List<String> textos = new ArrayList<String>();
	public final Map<Integer, String> resultados = new HashMap<Integer, String>();

	public ListenerRoteirizado(String... respostas) {
		this.respostas = new LinkedList<String>(Arrays.asList(respostas));
	}

	/** A CliSiTef with this listener (or none), configured for the stand-in on this machine. */
	public static CliSiTef configurado(ICliSiTefListener listener) {
		CliSiTef cliSiTef = new CliSiTef(listener);
		if (cliSiTef.configure("localhost:4096", "1", "SE000001") != CliSiTef.CONFIG_OK)
			throw new AssertionError("configure failed");
		return cliSiTef;
	}

	@Override
	public int clisitefEvent(int command, int fieldId, int minLength, int maxLength, byte[] regraMontagem, StringBuffer buffer) {
		if (buffer.length() != 0)
			throw new AssertionError("answer buffer not empty: " + buffer);
		String texto = new String(regraMontagem, StandardCharsets.UTF_8);
		comandos.add(command);
		textos.add(texto);
		if (command == CMD_RESULT_DATA)
			resultados.put(fieldId, texto);
		if (command != CMD_CONFIRMATION && command != CMD_GET_MENU_OPTION && command < CMD_GET_FIELD_INTERNAL)
			return 0;
		if (respostas.isEmpty())
			return -1;
		buffer.append(respostas.removeFirst());
		return 0;
	}
}
