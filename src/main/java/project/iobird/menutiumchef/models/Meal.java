/*
 * Represents a menu product and, once orderId is set, a line in an order, mapped to Realtime
 * Database and Firestore through paired PropertyName annotations on snake_case keys. Options,
 * extras, ingredients and images are keyed maps filled by the database mapping or the setters.
 * calculateMealPrice reads the base price, options and extras and writes the public discountValue,
 * itemPrice and totalItemPrice fields, which no other shown method updates, so it must run again
 * after quantity, options or extras change. Equality and ordering rest on id, with equality also
 * on orderId.
 */
package project.iobird.menutiumchef.models;

import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.google.firebase.database.Exclude;
import com.google.firebase.database.PropertyName;

import app.auth.AppHelpers;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

public class Meal implements Serializable, Comparable<Meal> {
    private String sub_category_id, id, name, description,categoryName,categoryID;
    /**
     * Only discount_price is read as the base in calculateMealPrice; price is stored but not
     * summed.
     */
    private double  discount_price = 0.0,price = 0.0;
    private int quantity = 1;
    private Map<String, Extra> extras;
    private String extrasTitle;
    private Map<String, Option> options;
    private String mainOptionId;
    private Integer  discount,maxExtras;
    private Image mainImage;
    private Map<String,Image> images;
    private String orderId;
    private long updated_at;
    private String productId;
    private Map<String, Ingredient> ingredients;
    private String ingredientsTitle;
    private int row;
    private boolean isPriceHidden,available;

    /**
     * These three are outputs of calculateMealPrice and stay 0 until it runs.
     */
    public double discountValue;
    public double totalItemPrice;
    public double itemPrice;

    public Meal() {
        images = new HashMap<>();
    }

    /**
     * Unlike the no-arg constructor used for database mapping, this leaves images null.
     */
    public Meal(String name) {
        this.name = name;
    }

    /**
     * Example: discount_price 10, one option element at 2, a sub-extra at 3 with quantity 1, a
     * plain extra at 1.5 with quantity 2, discount 10, quantity 2. sumPrice goes 12, 15, 18;
     * sumMustPrice goes 12, 15. discountValue = 15*10/100 = 1.5, itemPrice = 18, totalItemPrice =
     * 36. The discount is only computed here, not subtracted from either price.
     */
    public void calculateMealPrice() {
        double sumPrice = discount_price;
        if (!AppHelpers.isMapEmpty(options))
            for (Option option : options.values())
                if (option.getElement() != null) {
                    sumPrice += option.getElement().getPrice();
                } else if (option.getElements() != null) {
                    for (Element element : option.getElements().values())
                        sumPrice += element.getQuantity() == null ? element.getPrice() : (element.getQuantity() * element.getPrice());
                }
        // the discount covers the base price, options and sub-extras only
        double sumMustPrice = sumPrice;
        if (!AppHelpers.isMapEmpty(extras)) {
            for (Extra extra : extras.values()) {
                // A sub-extra is added to both sums; a plain extra only to sumPrice. A quantity of
                // 0 or 1 both add the price once.
                if (extra.isSubExtra() != null && extra.isSubExtra())
                    sumMustPrice += extra.getQuantity() > 1 ? (extra.getQuantity() * extra.getPrice()) : extra.getPrice();
                sumPrice += extra.getQuantity() > 1 ? (extra.getQuantity() * extra.getPrice()) : extra.getPrice();            }
        }

        // With no positive discount, discountValue is not reset and keeps any value from an
        // earlier call.
        if (discount != null && discount > 0) {
            discountValue = (sumMustPrice * discount) / 100;
        }

        itemPrice = sumPrice;
        totalItemPrice = sumPrice * quantity;
    }

    /**
     * True only when all five keys an order line needs are set; orderId is excluded from the
     * database mapping, so it has to be set with setOrderId first.
     */
    public boolean checkAllFields() {
        return categoryID != null
                && id != null
                && name != null
                && sub_category_id != null
                && orderId != null;
    }


    @Override
    public boolean equals(Object obj) {
        // Meals match on both id and orderId, so the same product in two orders is not equal. The id
        // must be non-null on this meal; menu meals have no orderId and match on id alone.
        return obj instanceof Meal && id.equals(((Meal) obj).getId()) && Objects.equals(orderId, ((Meal) obj).getOrderId());
    }


	@PropertyName(value = "category_id")
	@com.google.firebase.firestore.PropertyName(value = "category_id")
	public String getCategoryID() {
		return categoryID;
	}

	@PropertyName(value = "category_name")
	@com.google.firebase.firestore.PropertyName(value = "category_name")
	public String getCategoryName() {
		return categoryName;
	}

	public String getDescription() {
		return description;
	}

	public Integer getDiscount() {
		return discount;
	}

	public double getDiscount_price() {
		return discount_price;
	}

	public Map<String, Extra> getExtras() {
		return extras;
	}

	@PropertyName(value = "extras_title")
	@com.google.firebase.firestore.PropertyName(value = "extras_title")
	public String getExtrasTitle() {
		return extrasTitle;
	}

	public String getId() {
		return id;
	}

	public Map<String, Image> getImages() {
		return images;
	}

	public Map<String, Ingredient> getIngredients() {
		return ingredients;
	}

	@PropertyName(value = "ingredients_title")
	@com.google.firebase.firestore.PropertyName(value = "ingredients_title")
	public String getIngredientsTitle() {
		return ingredientsTitle;
	}
	@PropertyName(value = "main_image")
	@com.google.firebase.firestore.PropertyName(value = "main_image")
	public Image getMainImage() {
		return mainImage;
	}
	@PropertyName(value = "max_extras")
	@com.google.firebase.firestore.PropertyName(value = "max_extras")
	public Integer getMaxExtras() {
		return maxExtras;
	}

	public String getName() {
		return name;
	}

	public Map<String, Option> getOptions() {
		return options;
	}
	/**
	 * Excluded from reading and writing, so a meal loaded from the database always has a null
	 * orderId until code sets it.
	 */
	@Exclude
	public String getOrderId() {
		return orderId;
	}

	public double getPrice() {
		return price;
	}

	@PropertyName(value = "product_id" )
	@com.google.firebase.firestore.PropertyName(value = "product_id")
	public String getProductId() {
		return productId;
	}

	public int getQuantity() {
		return quantity;
	}

	public String getSub_category_id() {
		return sub_category_id;
	}

	public long getUpdated_at() {
		return updated_at;
	}

	public boolean isAvailable() {
		return available;
	}
	@PropertyName(value = "is_price_hidden" )
	@com.google.firebase.firestore.PropertyName(value = "is_price_hidden")
	public boolean isPriceHidden() {
		return isPriceHidden;
	}

	public void setAvailable(boolean available) {
		this.available = available;
	}

	@PropertyName(value = "category_id")
	@com.google.firebase.firestore.PropertyName(value = "category_id")
	public void setCategoryID(String categoryID) {
		this.categoryID = categoryID;
	}
	@PropertyName(value = "category_name")
	@com.google.firebase.firestore.PropertyName(value = "category_name")
	public void setCategoryName(String categoryName) {
		this.categoryName = categoryName;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public void setDiscount(Integer discount) {
		this.discount = discount;
	}

	public void setDiscount_price(double discount_price) {
		this.discount_price = discount_price;
	}

	public void setExtras(Map<String, Extra> extras) {
		this.extras = extras;
	}
	@PropertyName(value = "extras_title" )
	@com.google.firebase.firestore.PropertyName(value = "extras_title")
	public void setExtrasTitle(String extrasTitle) {
		// An empty title, two spaces or the literal placeholder all become null, so a null check
		// alone tells whether a real title exists.
		if (TextUtils.isEmpty(extrasTitle) || extrasTitle.equals("  ") || extrasTitle.equals("Extras title"))
			this.extrasTitle = null;
		else
			this.extrasTitle = extrasTitle;
	}

	public void setId(String id) {
		this.id = id;
	}

	public void setImages(Map<String, Image> images) {
		this.images = images;
	}

	public void setIngredients(Map<String, Ingredient> ingredients) {
		this.ingredients = ingredients;
	}

	@PropertyName(value = "ingredients_title" )
	@com.google.firebase.firestore.PropertyName(value = "ingredients_title")
	public void setIngredientsTitle(String ingredientsTitle) {
		// Same rule as the extras title: blank, two spaces or the placeholder text is stored as
		// null.
		if (TextUtils.isEmpty(ingredientsTitle) || ingredientsTitle.equals("  ") || ingredientsTitle.equals("Ingredients title"))
			this.ingredientsTitle = null;
		else
			this.ingredientsTitle = ingredientsTitle;
	}
	@PropertyName(value = "main_image")
	@com.google.firebase.firestore.PropertyName(value = "main_image")
	public void setMainImage(Image image) {
		mainImage = image;
	}
	@PropertyName(value = "max_extras" )
	@com.google.firebase.firestore.PropertyName(value = "max_extras")
	public void setMaxExtras(Integer maxExtras) {
		this.maxExtras = maxExtras;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setOptions(Map<String, Option> options) {
		this.options = options;
	}
	@Exclude
	public void setOrderId(String orderId) {
		this.orderId = orderId;
	}
	public void setPrice(double price) {
		this.price = price;
	}

	@PropertyName(value = "is_price_hidden")
	@com.google.firebase.firestore.PropertyName(value = "is_price_hidden")
	public void setPriceHidden(boolean priceHidden) {
		isPriceHidden = priceHidden;
	}

	@PropertyName(value = "product_id")
	@com.google.firebase.firestore.PropertyName(value = "product_id")
	public void setProductId(String productId) {
		this.productId = productId;
	}
	/**
	 * The totals are not recomputed here; calculateMealPrice must be called for totalItemPrice to
	 * reflect the new quantity.
	 */
	public void setQuantity(int quantity) {
		this.quantity = quantity;
	}
	public void setSub_category_id(String sub_category_id) {
		this.sub_category_id = sub_category_id;
	}
	public void setUpdated_at(long updated_at) {
		this.updated_at = updated_at;
	}

	@NonNull
    @Override
    public String toString() {
        return "name: " + name + "price: " + price;
    }

    /**
     * Orders by id alone, so two lines of the same product in different orders compare as 0 while
     * equals treats them as different; a null id on this meal throws.
     */
    @Override
    public int compareTo(@NonNull Meal o) {
        return id.compareTo(o.getId());
    }
}
