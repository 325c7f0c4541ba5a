/*
 * Asks for a street name prefix. On search it lowercases the text, starts at findCity's lower
 * bound and extends the range over matching names. It then shows that range in SearchResults; any
 * other command returns to the map.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

public class PrefixInput extends TextBox implements CommandListener {
	MapCanvas
		owner;
	// сколько строк от найденной позиции просматривается, пока не встретится совпадение
	final static int
		PREFIX_MATCH_LIMIT = 10;

	PrefixInput(MapCanvas owner) {
		super(TextResources.streetPrefixLabel, "", 256, TextField.ANY);
		this.owner = owner;
		setCommandListener(this);
		addCommand(MobileMap.searchCommand);
		addCommand(MobileMap.backCommand);
		Display.getDisplay(owner.app).setCurrent(this);
	}

	public void commandAction(Command c, Displayable d) {
		if (c == MobileMap.searchCommand) {
			String v = getString().toLowerCase();
			int l = owner.app.findCity(v);
			Street
				cities[] = owner.app.cities;
			boolean started = false;
			int r = l;
			// The scan stops at the first non-match after a match. If nothing matches, it stops
			// after PREFIX_MATCH_LIMIT entries, so the nearest 10 names are listed.
			while (r < cities.length) {
				if (cities[r].name.startsWith(v))
					started = true;
				else if (started || r - l >= PREFIX_MATCH_LIMIT)
					break;
				r++;
			}
			new SearchResults(owner, l, r);
			return;
		}
		Display.getDisplay(owner.app).setCurrent(owner);
	}
}
