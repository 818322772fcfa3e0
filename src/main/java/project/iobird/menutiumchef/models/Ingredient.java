package project.iobird.menutiumchef.models;

import java.io.Serializable;

/**
 * An ingredient of a meal, listed by name (removed ones are shown struck through).
 */
public class Ingredient implements Serializable {
    private String name;

    public Ingredient() {}

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
