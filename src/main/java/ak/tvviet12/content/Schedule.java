/*
 * Public fields only, with no behaviour; both lists hold programme maps, the shape that
 * StreamController.showTvGuide lists.
 */
package ak.tvviet12.content;

import java.util.List;
import java.util.Map;

/**
 * One channel's TV guide for a day; each entry maps "name" and "time" of a programme.
 */
public class Schedule {
	public String channel;
	public String date;
	public List<Map<String, String>> epgList;
	public List<Map<String, String>> originEpgList;
}
