/*
 * Builds a command for addr with type 0x03EA, no data, length zero.
 */
package PeldaRo;

class CommandBroadCast extends DP3000Command {
	public CommandBroadCast(String addr) {
		super(addr);
		cmd_cmdtype = (char) 0x03EA;
		cmd_data = null;
		SetCmdDLen(0);
	}
}
