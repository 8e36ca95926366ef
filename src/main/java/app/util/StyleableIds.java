/*
 * Holds constant int arrays of resource ids and contains no logic. Within each array the entries
 * are in ascending order, and attrsMedium (12 ids) is a subset of attrsLarge (19 ids), which in
 * turn is a subset of attrsFull (26 ids).
 */
package app.util;

public final class StyleableIds
{
	/**
	 * Because the arrays are public, callers can still overwrite their elements even though the
	 * fields are final.
	 */
	public static final int[] simpleAttrs = new int[] {
		16843173,
		2130968802,
		2130969766
	};

	public static final int[] singleAttr= new int[]{2130969399};

	public static final int[] attrsMedium = new int[]{
		16843088,
		16843091,
		16843092,
		16843094,
		16843296,
		2130969079,
		2130969117,
		2130969245,
		2130969318,
		2130969330,
		2130969411,
		2130969766
	};

	public static final int[] attrsLarge = new int[]{
		16843088,
		16843091,
		16843092,
		16843094,
		16843296,
		2130968910,
		2130969079,
		2130969080,
		2130969117,
		2130969118,
		2130969155,
		2130969245,
		2130969246,
		2130969318,
		2130969319,
		2130969330,
		2130969331,
		2130969411,
		2130969766
	};

	public static final int[] attrsFull = new int[]{
			16843088,
			16843091,
			16843092,
			16843094,
			16843296,
			2130968910,
			2130968911,
			2130969079,
			2130969080,
			2130969081,
			2130969117,
			2130969118,
			2130969119,
			2130969155,
			2130969156,
			2130969245,
			2130969246,
			2130969247,
			2130969318,
			2130969319,
			2130969320,
			2130969330,
			2130969331,
			2130969332,
			2130969411,
			2130969766
	};

	public static final int[] attrsAlt = new int[] {
		16842788,
		16843062,
		16844089,
		2130969311,
		2130969327,
		2130969766,
		2130969767
	};
}
