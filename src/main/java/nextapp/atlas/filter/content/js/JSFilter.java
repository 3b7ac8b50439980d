package nextapp.atlas.filter.content.js;

import java.util.Locale;

/**
 * Verdicts on the messages of JavaScript alert, confirm and prompt dialogs, asked before such a
 * dialog is shown while JavaScript filtering is on.
 */
public class JSFilter {

    /**
     * Words with which scare dialogs ("Your device is infected!") claim an infection.
     */
    private static final String[] INFECTION_WORDS = { "virus", "infected", "malware", "trojan", "spyware" };

    /**
     * Returns null (no verdict: the dialog is shown) for ordinary messages, and Boolean.FALSE (the
     * dialog is not allowed) for the messages abusive pages use to trap or frighten the user:
     * <ul>
     * <li>empty or blank messages, which say nothing and only block the page;</li>
     * <li>messages that claim an infection (see INFECTION_WORDS);</li>
     * <li>messages that ask to call a phone number: "call" together with a run of 7 to 15 digits
     * (spaces, dots, dashes, parentheses and '+' allowed between them).</li>
     * </ul>
     */
    public static Boolean filter(String message) {
        if (message == null || message.trim().length() == 0) {
            return Boolean.FALSE;
        }
        String text = message.toLowerCase(Locale.US);
        for (String word : INFECTION_WORDS) {
            if (text.contains(word)) {
                return Boolean.FALSE;
            }
        }
        if (text.contains("call") && hasPhoneNumber(text)) {
            return Boolean.FALSE;
        }
        return null;
    }

    private static boolean hasPhoneNumber(String text) {
        int digits = 0;
        for (int i = 0; i < text.length(); ++i) {
            char c = text.charAt(i);
            if (c >= '0' && c <= '9') {
                ++digits;
            } else if (c == ' ' || c == '.' || c == '-' || c == '(' || c == ')' || c == '+') {
                // Separator inside a number.
                continue;
            } else {
                if (digits >= 7 && digits <= 15) {
                    return true;
                }
                digits = 0;
            }
        }
        return digits >= 7 && digits <= 15;
    }
}
