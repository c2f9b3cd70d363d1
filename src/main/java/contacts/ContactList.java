package contacts;

import java.util.ArrayList;

/** The names, numbers and message texts of one day's customers, index by index. */
public class ContactList {

    private final ArrayList<String> names;
    private final ArrayList<String> numbers;
    private final ArrayList<String> texts;

    /**
     * The lists are stored as given, not copied. They must stay the same length, because entries
     * match by index.
     */
    public ContactList(ArrayList<String> names, ArrayList<String> numbers, ArrayList<String> texts) {
        this.names = names;
        this.numbers = numbers;
        this.texts = texts;
    }

    public ArrayList<String> getNames() {
        return names;
    }

    public ArrayList<String> getNumbers() {
        return numbers;
    }

    public ArrayList<String> getTexts() {
        return texts;
    }
}
