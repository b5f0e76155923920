/*
 * Shows a fixed help text about the controls and the five game modes in a form with a Back
 * command; the form handles its own commands and, on Back, asks the owning GameMidlet to show the
 * menu screen.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

public class HelpForm extends Form implements CommandListener {
	private StringItem helpText = null;
	/**
	 * commandAction compares commands by reference, so this one instance must be the one added to
	 * the form.
	 */
	private final Command backCommand = new Command("Back", Command.BACK, 2);
	private GameMidlet owner;

	public HelpForm(GameMidlet theMidlet) {
		super("Help");
		owner = theMidlet;
		helpText = new StringItem("",
				"Controls:\n LEFT - turn left\n RIGHT - turn right\n DOWN - brake\n\nDrive as fast as "
						+ "You can and win the race! There are five modes of play:\n"
						+ "* Quick race - 6 opponents"
						+ ", 1 track to go, the fastest wins\n"
						+ "* Tournament - 6 opponets, 9 tracks to go, gain points for Your position, "
						+ "driver with max points wins\n"
						+ "* Time chase - set up Your own track records, no opponents, "
						+ "view best scores in Best Time section\n"
						+ "* The duel - 1 opponent, 1 track to go, be the first one!\n"
						+ "* Knockout - 3 races, 3 opponents, the last one abandons the knockout race\n\n"
						+ "Show Your skills and beat them all!");
		addCommand(backCommand);
		// Registering the form itself is what routes Back presses into commandAction.
		setCommandListener(this);
		append(helpText);
	}

	public void commandAction(Command c, Displayable s) {
		if (c == backCommand) {
			// Drops the form's field reference to the text once the player leaves help.
			helpText = null;
			owner.showScreen(GameMidlet.SCREEN_MENU);
		}
	}
}
