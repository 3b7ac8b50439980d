package nextapp.maui.sql;

public class SqlUtil {

    /**
     * Puts a backslash before each % and ?, matching the ESCAPE '\' clause that addLike writes.
     */
    public static String escapeLike(String likeClause) {
        return likeClause.replaceAll("\\%", "\\\\%")
                         .replaceAll("\\?", "\\\\?");
    }

    private SqlUtil() {
    }
}
