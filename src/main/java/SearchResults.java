/*
 * Lists street names from index from up to to, exclusive. offset maps a list position back to a
 * street index. Back clears the selection; a selection zooms to that street. Either way the map is
 * shown again.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

public class SearchResults extends List implements CommandListener {
	MapCanvas
		owner;
	int
		offset;

	SearchResults(MapCanvas owner, int from, int to) {
		super(TextResources.searchResultLabel, List.IMPLICIT);
		this.owner = owner;
		offset = from;
		Street
			cities[] = owner.app.cities;
		for (int city_i = from; city_i < to; city_i++)
			append(cities[city_i].name, null);
		setCommandListener(this);
		addCommand(MobileMap.backCommand);
		Display.getDisplay(owner.app).setCurrent(this);
	}

	public void commandAction(Command c, Displayable d) {
		owner.selectCity((c == MobileMap.backCommand) ? -1 : offset + getSelectedIndex());
		Display.getDisplay(owner.app).setCurrent(owner);
	}
}
