import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Scanner;

import br.com.jaldazo.sitef.CliSiTef;
import br.com.jaldazo.sitef.ICliSiTefListener;

/**
 * Console POS: configures, runs a credit sale of the given amount through a listener that prints
 * each message, menu and result and reads each answer as a line from standard input (end of input
 * answers -1), then confirms the sale.
 */
public class ConsoleSale {
	public static void main(String[] args) throws Exception {
		if (args.length != 4) {
			System.err.println("usage: ConsoleSale <sitef address> <store id> <terminal id> <amount>");
			System.exit(2);
		}
		Scanner input = new Scanner(System.in);
		ICliSiTefListener listener = (command, fieldId, minLength, maxLength, data, buffer) -> {
			String text = new String(data);
			if (command == ICliSiTefListener.CMD_RESULT_DATA) {
				System.out.println("[result " + fieldId + "]\n" + text);
				return 0;
			}
			if (command != ICliSiTefListener.CMD_CONFIRMATION && command != ICliSiTefListener.CMD_GET_MENU_OPTION
					&& command < ICliSiTefListener.CMD_GET_FIELD_INTERNAL) {
				System.out.println(text);
				return 0;
			}
			System.out.print(text + (command == ICliSiTefListener.CMD_CONFIRMATION ? " (0 yes, 1 no)" : "") + " > ");
			if (!input.hasNextLine())
				return -1;
			buffer.append(input.nextLine().trim());
			return 0;
		};
		CliSiTef cliSiTef = new CliSiTef(listener);
		System.out.println("configure: " + cliSiTef.configure(args[0], args[1], args[2]));
		Date now = new Date();
		int status = cliSiTef.startTransaction(CliSiTef.FUNCTION_CREDIT, args[3], "1", new SimpleDateFormat("yyyyMMdd").format(now),
				new SimpleDateFormat("HHmmss").format(now), "console", "");
		System.out.println("startTransaction: " + status);
		if (status != 0)
			return;
		System.out.println("pending before finish: " + cliSiTef.getQttPendingTransactions());
		System.out.println("finishTransaction: " + cliSiTef.finishTransaction(true));
		System.out.println("pending after finish: " + cliSiTef.getQttPendingTransactions());
	}
}
