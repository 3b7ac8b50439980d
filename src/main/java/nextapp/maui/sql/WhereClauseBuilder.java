package nextapp.maui.sql;

import java.util.ArrayList;
import java.util.List;

/**
 * Conditions and their bound arguments are kept in separate lists, so arguments must be added in
 * the same order as the ? placeholders they fill.
 */
public class WhereClauseBuilder {
    
    private List<String> conditions = new ArrayList<String>();
    private List<String> arguments = new ArrayList<String>();
    
    /**
     * Adds no argument, so the condition must contain no ? placeholder.
     */
    public void add(String condition) {
        conditions.add(condition);
    }
    
    public void add(String condition, String argument) {
        conditions.add(condition);
        arguments.add(argument);
    }
    
    /** Adds an equality condition; the value is passed as a bound argument. */
    public void addEqual(String columnName, String value) {
        add(columnName + "=?", value);
    }
    
    /** Adds a LIKE condition; the value is passed as a bound argument.
     * @param columnName the backend database column name
     * @param likeValue the value to search for; backslash, percent, underscore and question mark
     *            characters are escaped.
     * @param allowLeading if any text may precede the likeValue
     * @param allowTrailing if any text may follow the likeValue
     */
    public void addLike(String columnName, String likeValue, boolean allowLeading, boolean allowTrailing) {
        StringBuilder argument = new StringBuilder();
        if (allowLeading) {
            argument.append('%');
        }
        argument.append(SqlUtil.escapeLike(likeValue));
        if (allowTrailing) {
            argument.append('%');
        }
        add(columnName + " LIKE ? ESCAPE '\\'", argument.toString());
    } 
    
    /**
     * Joins with AND, or with OR when or is true, and returns null when nothing was added. For
     * example, addEqual("a", "x") then addLike("b", "5%", true, false) gives "a=? AND b LIKE ?
     * ESCAPE '\'" with the arguments x and %5\%.
     */
    public String getConditions(boolean or) {
        String result;
        if (conditions.size() == 0) {
            result = null;
        } else {
            StringBuilder out = new StringBuilder();
            boolean conditionsAdded = false;
            for (String condition : conditions) {
                if (conditionsAdded) {
                    out.append(or ? " OR " : " AND ");
                }
                out.append(condition);
                conditionsAdded = true;
            }
            result = out.toString();
        }
        return result;
    }
    
    /**
     * Returns null rather than an empty array when there are no arguments.
     */
    public String[] getArguments() {
        String[] result;
        if (arguments.size() == 0) {
            result = null;
        } else {
            result = new String[arguments.size()];
            arguments.toArray(result);
        }
        return result;
    }
}
