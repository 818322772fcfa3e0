package app.menu.core.cart;

import project.iobird.menutiumchef.models.Meal;

/**
 * The product a cart line is for: the meal's id (its product key) and name.
 */
public class CartMeal {
    private final String id;
    private final String name;

    public CartMeal(Meal meal) {
        this.id = meal.getId();
        this.name = meal.getName();
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
