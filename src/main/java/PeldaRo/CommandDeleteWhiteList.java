/*
 * Builds a command for addr with type 0x1F47, carrying data and its length.
 */
package PeldaRo;

class CommandDeleteWhiteList extends DP3000Command {
	public CommandDeleteWhiteList(String addr, String data) {
		super(addr);
		cmd_cmdtype = (char) 0x1F47;
		cmd_data = data;
		SetCmdDLen(data.length());
	}

}
