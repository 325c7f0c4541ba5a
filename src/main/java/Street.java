// город, название и линии дорог
public class Street {
	/**
	 * Segments are kept in ascending level order as loaded.
	 */
	String
		name;
	RoadSegment
		segments[];
}
