/*
 * Builds a command for addr with type 0x1F41, carrying cmddata and its length.
 */
package PeldaRo;

class CommandAppendWhiteList extends DP3000Command {
	public CommandAppendWhiteList(String addr, String cmddata) {
		super(addr);
		cmd_cmdtype = (char) 0x1F41;
		cmd_data = cmddata;
		SetCmdDLen(cmddata.length());
	}
}
