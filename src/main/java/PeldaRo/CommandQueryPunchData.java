/*
 * Builds a command for addr with type 0x1F5F, carrying data and its length.
 */
package PeldaRo;

class CommandQueryPunchData extends DP3000Command {
	public CommandQueryPunchData(String addr, String data) {
		super(addr);
		cmd_cmdtype = (char) 0x1F5F;
		cmd_data = data;
		SetCmdDLen(data.length());
	}
}
