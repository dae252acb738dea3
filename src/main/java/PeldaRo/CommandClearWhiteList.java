/*
 * Builds a command for addr with type 0x1F44, no data, length zero.
 */
package PeldaRo;

class CommandClearWhiteList extends DP3000Command {
	public CommandClearWhiteList(String addr) {
		super(addr);
		cmd_cmdtype = (char) 0x1F44;
		cmd_data = null;
		SetCmdDLen(0);
	}

}
