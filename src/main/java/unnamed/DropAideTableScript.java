/*
 * Holds the statement that drops the myvizeo_aide table.
 */
package unnamed;

@Deprecated
public class DropAideTableScript extends SqlScript {
    public static String sql = "DROP TABLE myvizeo_aide";
}
