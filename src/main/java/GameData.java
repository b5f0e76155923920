/**
 * Texts of the menus and the results screen. Indices follow the callers: screenTitles by the menu
 * screen number, optionItems by the saved settings byte, playerNames by track (round) and also by
 * opponent name.
 */
public interface GameData {
    /**
     * Seven titles, 0 to 6; the menu wraps past either end, so LEFT on title 0 lands on Exit at 6.
     */
    String[] screenTitles = { "Continue", "New game", "Best times", "Options", "Help", "About", "Exit" };

    String[] menuItems = { "Quick race", "Tournament", "Time chase", "The duel", "Knockout", "Back" };

    /**
     * Nine names, one per track; the best-times record keeps two bytes for each, 18 in all.
     */
    String[] playerNames = { "Verona", "Sierra", "Savanna", "Dakota", "Aurora", "Montana", "Alaska", "Nevada",
            "Siberia" };

    String[] optionItems = { "Details", "Speed", "Vibration", "Sound", "Back" };

    // Details: 0 draws 21 road rows, 1 draws 17 and 2 draws 13.
    String[] detailNames = { "High", "Medium", "Low" };

    String[] speedNames = { "Fast", "Normal", "Slow" };

    // Vibration and sound: 0 is on.
    String[] onOffNames = { "On", "Off" };

    String[] confirmOptions = { "No", "Yes" };

    /**
     * The order differs from menuItems, so an index into one does not name the same mode in the
     * other.
     */
    String[] modeTitles = { "Quick race", "Time chase", "The duel", "Knockout", "Tournament" };
}
