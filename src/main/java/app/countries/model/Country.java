/*
 * Holds one country record that is read from Firebase Realtime Database and written or read with
 * Gson. Snake_case database keys map to its properties through @PropertyName on the getters and
 * setters. displayedName is left out of Firebase and worked out in setName from the name map.
 * Equality and hash code use id alone, ordering uses displayedName, and toString returns Gson
 * JSON.
 */
package app.countries.model;

import androidx.annotation.NonNull;

import com.google.firebase.database.Exclude;
import com.google.firebase.database.PropertyName;
import com.google.gson.Gson;

import app.auth.AppHelpers;

import java.util.Map;

public class Country implements Comparable<Country> {
	/**
	 * This default stays when neither a constructor argument nor deserialized data sets the id,
	 * for example after the no-arg constructor.
	 */
	private String id="fr";
	private String flagUrl;
	private boolean isActive;
	private Map<String, String> name;
	private Map<String, String> levelOneName;
	private Map<String, String> levelTwoName;
	private String currency;
	private int decimalPointDigits;
	private String decimalSeparator;
	private String thousandsSeparator;
	private String databaseName;
	/**
	 * Set only through setName or setDisplayedName. compareTo needs it to be non-null on both
	 * objects.
	 */
	private String displayedName;
	
	/**
	 * Firebase's snapshot mapping and Gson can build the object from this no-arg constructor.
	 */
	public Country() {
	}
	
	public Country(
		String id,
		String flagUrl,
		boolean isActive,
		Map<String, String> name,
		Map<String, String> levelOneName,
		Map<String, String> levelTwoName,
		String currency,
		int decimalPointDigits,
		String decimalSeparator,
		String thousandsSeparator,
		String databaseName
	) {
		this.id=id;
		this.flagUrl=flagUrl;
		this.isActive=isActive;
		// Goes through setName instead of assigning the field directly, so that displayedName is
		// computed too.
		setName(name);
		this.levelOneName=levelOneName;
		this.levelTwoName=levelTwoName;
		this.currency=currency;
		this.decimalPointDigits=decimalPointDigits;
		this.decimalSeparator=decimalSeparator;
		this.thousandsSeparator=thousandsSeparator;
		this.databaseName=databaseName;
	}
	
	/**
	 * The copy is shallow, so the three name maps are shared with c. displayedName is worked out
	 * again from name rather than copied, which means a value set by setDisplayedName on c does
	 * not carry over.
	 */
	public Country(Country c) {
		this.id=c.id;
		this.flagUrl=c.flagUrl;
		this.isActive=c.isActive;
		setName(c.name);
		this.levelOneName=c.levelOneName;
		this.levelTwoName=c.levelTwoName;
		this.currency=c.currency;
		this.decimalPointDigits=c.decimalPointDigits;
		this.decimalSeparator=c.decimalSeparator;
		this.thousandsSeparator=c.thousandsSeparator;
		this.databaseName=c.databaseName;
	}
	
	@Override
	public boolean equals(Object o) {
		if (this==o)
			return true;
		
		// Comparing getClass means an instance of a subclass is never equal to a plain Country.
		if (o==null || Country.class!=o.getClass())
			return false;
		
		Country country=(Country) o;
		
		// Two countries with the same id are equal even when every other field differs. The id
		// must be non-null.
		return id.equals(country.id);
	}
	
	@Override
	public int hashCode() {
		return id.hashCode();
	}
	
	@Override
	@NonNull
	public String toString() {
		// Gson uses Java field names such as flagUrl, not the snake_case database keys, and it
		// includes displayedName.
		return new Gson().toJson(this);
	}
	
	@Override
	public int compareTo(Country another) {
		return displayedName.compareTo(another.displayedName);
	}
	
	/***************************** getters ***************************************/
	public String getCurrency() {
		return currency;
	}
	
	@PropertyName("database_name")
	public String getDatabaseName() {
		return databaseName;
	}
	
	@PropertyName("decimal_point_digits")
	public int getDecimalPointDigits() {
		return decimalPointDigits;
	}
	
	@PropertyName("decimal_separator")
	public String getDecimalSeparator() {
		return decimalSeparator;
	}
	
	@Exclude
	public String getDisplayedName() {
		return displayedName;
	}
	
	@PropertyName("flag_url")
	public String getFlagUrl() {
		return flagUrl;
	}
	
	public String getId() {
		return id;
	}
	
	@PropertyName("level_one_name")
	public Map<String, String> getLevelOneName() {
		return levelOneName;
	}
	
	@PropertyName("level_two_name")
	public Map<String, String> getLevelTwoName() {
		return levelTwoName;
	}
	
	public Map<String, String> getName() {
		return name;
	}
	
	@PropertyName("thousands_separator")
	public String getThousandsSeparator() {
		return thousandsSeparator;
	}
	
	/**
	 * "is_active" is the same key that the country query orders and filters on.
	 */
	@PropertyName("is_active")
	public boolean isActive() {
		return isActive;
	}
	
	/************************* setters ******************************************************/
	@PropertyName("is_active")
	public void setActive(boolean active) {
		isActive=active;
	}
	
	public void setCurrency(String currency) {
		this.currency=currency;
	}
	
	@PropertyName("database_name")
	public void setDatabaseName(String databaseName) {
		this.databaseName=databaseName;
	}
	
	@PropertyName("decimal_point_digits")
	public void setDecimalPointDigits(int decimalPointDigits) {
		this.decimalPointDigits=decimalPointDigits;
	}
	
	@PropertyName("decimal_separator")
	public void setDecimalSeparator(String decimalSeparator) {
		this.decimalSeparator=decimalSeparator;
	}
	
	@Exclude
	public void setDisplayedName(String displayedName) {
		this.displayedName=displayedName;
	}
	
	@PropertyName("flag_url")
	public void setFlagUrl(String flagUrl) {
		this.flagUrl=flagUrl;
	}
	
	public void setId(String id) {
		this.id=id;
	}
	
	@PropertyName("level_one_name")
	public void setLevelOneName(Map<String, String> levelOneName) {
		this.levelOneName=levelOneName;
	}
	
	@PropertyName("level_two_name")
	public void setLevelTwoName(Map<String, String> levelTwoName) {
		this.levelTwoName=levelTwoName;
	}
	
	public void setName(Map<String, String> name) {
		this.name=name;
		
		// When AppHelpers.isMapEmpty reports the map empty, the displayed name becomes "unknown".
		// Otherwise AppHelpers.getPreferredLanguageText picks the text from the name map.
		if (AppHelpers.isMapEmpty(name))
			displayedName="unknown";
		else
			displayedName=AppHelpers.getPreferredLanguageText(name);
	}
	
	@PropertyName("thousands_separator")
	public void setThousandsSeparator(String thousandsSeparator) {
		this.thousandsSeparator=thousandsSeparator;
	}
}
