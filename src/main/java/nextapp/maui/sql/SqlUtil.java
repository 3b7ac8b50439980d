package nextapp.maui.sql;

public class SqlUtil {

    /**
     * Puts a backslash before each \, %, _ and ?, matching the ESCAPE '\' clause that addLike
     * writes. The backslash is escaped first, so the ones added after it stay single.
     */
    public static String escapeLike(String likeClause) {
        return likeClause.replaceAll("\\\\", "\\\\\\\\")
                         .replaceAll("\\%", "\\\\%")
                         .replaceAll("_", "\\\\_")
                         .replaceAll("\\?", "\\\\?");
    }

    private SqlUtil() {
    }
}
