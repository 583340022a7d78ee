package jp.minodex.guide.list.item;

import jp.minodex.core.json.google.component.Person;

/**
 * A row of the Person Finder search result list.
 */
public class SafetyResultItem {
    private Person person;

    public SafetyResultItem() {
    }

    public Person getPerson() {
        return person;
    }

    public void setPerson(Person person) {
        this.person = person;
    }
}
