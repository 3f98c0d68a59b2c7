/*
 * Lists the page layouts with, for each, the number of views per page, a display label, layout and
 * icon resources, an analytics key and a group number used to filter layouts. screenCount drives
 * the per-page slot ranges computed in AppStarter. The constant name is saved in preferences and
 * read back with valueOf, so renaming a constant makes a stored choice fail to load.
 */
package unnamed;

import java.util.ArrayList;
import java.util.List;

/**
 * Dispositions gérées et paramètres associés.<br>
 */
public enum Disposition
{
	/**
	 * Group is 0 for MODE_7 and MODE_8, 1 for MODE_6 and MODE_9, and 2 for the other seven, which
	 * appear in both filtered lists.
	 */
	MODE_1	(1, "1 x 1", R.layout.page_mode_1, R.drawable.ic_mode_1, AnalyticsEvents.DISPOSITION_1, 2),
	MODE_2	(2, "1 x 2", R.layout.page_mode_2, R.drawable.ic_mode_2, AnalyticsEvents.DISPOSITION_2, 2),
	MODE_3	(3, "1 x 3", R.layout.page_mode_3, R.drawable.ic_mode_3, AnalyticsEvents.DISPOSITION_3, 2),
	MODE_4	(4, "2 + 1 x 2", R.layout.page_mode_4, R.drawable.ic_mode_4, AnalyticsEvents.DISPOSITION_4, 2),
	MODE_5	(5, "1 + 2 x 2", R.layout.page_mode_5, R.drawable.ic_mode_5, AnalyticsEvents.DISPOSITION_5, 2),
	MODE_6	(6, "1 + 5", R.layout.page_mode_6, R.drawable.ic_mode_6, AnalyticsEvents.DISPOSITION_6, 1),
	MODE_7	(7, "1 + 2 x 3", R.layout.page_mode_7, R.drawable.ic_mode_7, AnalyticsEvents.DISPOSITION_7, 0),
	MODE_8	(8, "2 x 4", R.layout.page_mode_8, R.drawable.ic_mode_8, AnalyticsEvents.DISPOSITION_8, 0),
	MODE_9	(9, "3 x 3", R.layout.page_mode_9, R.drawable.ic_mode_9, AnalyticsEvents.DISPOSITION_9, 1),
	MODE_10	(10, "2 x 5", R.layout.page_mode_10, R.drawable.ic_mode_10, AnalyticsEvents.DISPOSITION_10, 2),
	MODE_16	(16, "1 + 3 x 5", R.layout.page_mode_16, R.drawable.ic_mode_16, AnalyticsEvents.DISPOSITION_16, 2);

	public int screenCount;
	public String label;
	public int group;
	public int layoutRes;
	public int iconRes;
	public String layoutKey;

	/**
	 * Arguments follow the order used in the constants above, with group given last.
	 */
	Disposition(int screenCount, String label, int layoutRes, int iconRes, String layoutKey, int group)
	{
		this.screenCount = screenCount;
		this.label = label;
		this.group = group;
		this.layoutRes = layoutRes;
		this.iconRes = iconRes;
		this.layoutKey = layoutKey;
	}

	/**
	 * Retourne la liste des modes propre aux versions du groupe 0 ou 2
	 */
	public static List<Disposition> getModesGroupZeroOrTwo()
	{
		// Returns the nine layouts of groups 0 and 2, in declaration order, as a new list on each
		// call.
		List<Disposition> modes = new ArrayList<>();
		for (Disposition mode : Disposition.values())
		{
			if (mode.group == 2 || mode.group == 0)
			{
				modes.add(mode);
			}
		}
		return modes;
	}

	/**
	 * Retourne la liste des modes propre aux versions du groupe 1 ou 2
	 */
	public static List<Disposition> getModesGroupOneOrTwo()
	{
		// Returns the nine layouts of groups 1 and 2; only MODE_7 and MODE_8 are left out.
		List<Disposition> modes = new ArrayList<>();
		for (Disposition mode : Disposition.values())
		{
			if (mode.group == 2 || mode.group == 1)
			{
				modes.add(mode);
			}
		}
		return modes;
	}

}
