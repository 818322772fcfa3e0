/*
 * Lists the active countries from Firebase Realtime Database and saves the one the user taps as
 * JSON in app preferences. Each onResume shows progress, then either signs in anonymously and
 * fetches, or fetches directly when a user already exists. The query result fills countryMap,
 * which both the row builder and each row's click handler read, and sorted rows go into
 * countriesContainer. Once the query returns with data, an anonymous user is deleted. Results
 * reach the host through OnCountrySelectedListener as onSelected, onNoCountriesFound or onError.
 */
package app.countries;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.signature.ObjectKey;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.GenericTypeIndicator;
import com.google.firebase.database.ValueEventListener;
import com.google.gson.Gson;
import com.mikhaellopez.circularimageview.CircularImageView;

import app.auth.AuthUtils;
import app.auth.FirebaseHelper;
import app.auth.DebouncedClickListener;
import app.auth.AppHelpers;
import app.countries.model.Country;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import project.iobird.menutiumchef.AuthenticationActivity;
import project.iobird.menutiumchef.R;

public class CountrySelectionFragment extends Fragment {
	private LinearLayout countriesContainer;
	private TextView errorMessage;
	private RequestOptions glideRequestOptions;
	private Map<String, Country> countryMap;
	private OnCountrySelectedListener onCountrySelected;
	
	/**
	 * Builds one row and tags it with the country id. The click handler later uses that tag to
	 * look the country up in countryMap, so the map must still hold that id when the row is
	 * tapped.
	 */
	private View createCountryView(Country country) {
		View countryItem=View.inflate(getContext(), R.layout.country_item, null);
		
		countryItem.setTag(country.getId());
		((TextView) countryItem.findViewById(R.id.country_name)).setText(country.getDisplayedName());
		CircularImageView imageView=countryItem.findViewById(R.id.country_flag);
		try {
			// The field is null until onDataChange sets it before any row is built. Each call
			// reassigns it with this flag URL as the signature, so the field ends up carrying the
			// last row's signature.
			if (glideRequestOptions!=null)
				glideRequestOptions=glideRequestOptions.signature(new ObjectKey(country.getFlagUrl()));
			
			Glide
				.with(getActivity())
				.load(country.getFlagUrl())
				.apply(glideRequestOptions)
				.into(imageView);
		}
		catch (Exception e) {
		}
		
		countryItem.setOnClickListener(new DebouncedClickListener() {
			@Override
			public void onSingleClick() {
				Gson gson=new Gson();
				// Gson returns null when no country was saved yet, and that counts as a change of
				// country below.
				Country current=gson.fromJson(AppHelpers.getPreference(getContext(), "COUNTRY"), Country.class);
				
				// Choosing a different country, or choosing one for the first time, clears both
				// zone preferences. Choosing the same country again keeps them.
				if (current==null || !current.getId().equals(countryItem.getTag())) {
					AppHelpers.setPreference(getContext(), "LEVEL_ONE_ZONE", "");
					AppHelpers.setPreference(getContext(), "LEVEL_TWO_ZONE", "");
				}
				
				// Saves the Country held in countryMap. Gson writes its fields by Java name,
				// including displayedName.
				AppHelpers.setPreference(getContext(), "COUNTRY", gson.toJson(countryMap.get(countryItem.getTag())));
				if (onCountrySelected!=null)
					onCountrySelected.onSelected(countryMap.get(countryItem.getTag()));
			}
		});
		
		return countryItem;
	}
	
	/**
	 * A single-value listener fires once, so each onResume runs a new query. Only children whose
	 * is_active equals true are returned.
	 */
	private void fetchCountries() {
		FirebaseHelper
			.dbRef(getString(R.string.database_url))
			.child("countries")
			.orderByChild("is_active")
			.equalTo(true)
			.addListenerForSingleValueEvent(new ValueEventListener() {
				@Override
				public void onCancelled(@NonNull DatabaseError error) {
					try {
						if (AuthUtils.getCurrentUser()!=null && AuthUtils.getCurrentUser().isAnonymous())
							AuthUtils.getCurrentUser().delete();
					}
					catch (Exception e) {
					}
					
					try {
						// showErrorMessage reports onError.
						showErrorMessage();
					}
					catch (Exception e) {}
				}
				
				@Override
				public void onDataChange(@NonNull DataSnapshot snapshot) {
					if (snapshot.exists()) {
						// Firebase builds each Country through its setters. setName runs during
						// this step, which fills in the displayedName that the sort and the rows
						// use.
						countryMap=snapshot.getValue(new GenericTypeIndicator<HashMap<String, Country>>() {});
						if (AppHelpers.isMapEmpty(countryMap)) {
							showErrorMessage();
							
							if (onCountrySelected!=null)
								onCountrySelected.onNoCountriesFound();
						}
						else {
							errorMessage.setVisibility(View.GONE);
							glideRequestOptions=new RequestOptions()
								.format(DecodeFormat.PREFER_RGB_565)
								.disallowHardwareConfig()
								.dontAnimate()
								.diskCacheStrategy(DiskCacheStrategy.NONE)
								.placeholder(R.drawable.country_selection);
							
							List<Country> countries=new ArrayList<>(countryMap.values());
							// the "tn" country always comes first, the rest by displayed name
							Collections.sort(countries, (first, second) -> {
								if (first.getId().equals("tn"))
									return -1;
								if (second.getId().equals("tn"))
									return 1;
								
								return first.compareTo(second);
							});
							
							// Clears the rows from a previous resume. Without this, each new fetch
							// would add a duplicate set of rows.
							if (countriesContainer!=null)
								countriesContainer.removeAllViews();
							
							for (Country country: countries) {
								countriesContainer.addView(createCountryView(country));
							}
							
							try {
								((AuthenticationActivity) getActivity()).showProgress(false);
							}
							catch (Exception e) {
							}
						}
					}
					else {
						showErrorMessage();
						
						if (onCountrySelected!=null)
							onCountrySelected.onNoCountriesFound();
					}
					
					// Runs after the data or no-data branch, so an anonymous session created only
					// to read this list is not kept. A user who is not anonymous is left alone.
					try {
						if (AuthUtils.getCurrentUser()!=null && AuthUtils.getCurrentUser().isAnonymous())
							AuthUtils.getCurrentUser().delete();
					}
					catch (Exception e) {
					}
				}
			});
	}
	
	/**
	 * On success it goes on to fetchCountries. On failure it shows a toast, hides the progress
	 * indicator and reports onError at once, without showing the error text.
	 */
	private void loginAsAnonymous() {
		FirebaseAuth
			.getInstance()
			.signInAnonymously()
			.addOnCompleteListener(new OnCompleteListener<AuthResult>() {
				@Override
				public void onComplete(@NonNull Task<AuthResult> task) {
					if (task.isSuccessful()) {
						fetchCountries();
					}
					else {
						AppHelpers.showToast(getActivity(), R.string.err_signing);
						
						try {
							((AuthenticationActivity) getActivity()).showProgress(false);
						}
						catch (Exception e) {
						}
						
						if (onCountrySelected!=null)
							onCountrySelected.onError();
					}
				}
			});
	}
	
	public static CountrySelectionFragment newInstance() {
		return new CountrySelectionFragment();
	}
	
	private void showErrorMessage() {
		try {
			((AuthenticationActivity) getActivity()).showProgress(false);
		}
		catch (Exception e) {
		}
		
		try {
			errorMessage.setVisibility(View.VISIBLE);
			
			// The 1000 ms delay leaves the error text visible before the host is told through
			// onError. If showing the text throws, the exception goes to Crashlytics and onError
			// is reported at once.
			new Handler()
				.postDelayed(new Runnable() {
					@Override
					public void run() {
						if (onCountrySelected!=null)
							onCountrySelected.onError();
					}
				}, 1000);
		}
		catch (Exception e) {
			FirebaseCrashlytics.getInstance().recordException(e);
			
			if (onCountrySelected!=null)
				onCountrySelected.onError();
		}
	}
	
	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	@Nullable
	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_countries_selection, container, false);
	}
	
	@Override
	public void onPause() {
		// Every pause hides the progress indicator and calls AuthUtils.logout. The next onResume
		// then checks the current user again before it chooses a path.
		try {
			((AuthenticationActivity) getActivity()).showProgress(false);
		}
		catch (Exception e) {
		}
		
		try {
			AuthUtils.logout();
		}
		catch (Exception e) {
		}
		
		super.onPause();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		try {
			((AuthenticationActivity) getActivity()).showProgress(true);
		}
		catch (Exception e) {
		}
		
		// onResume runs after onViewCreated, so countriesContainer and errorMessage are already
		// bound when either path starts.
		if (FirebaseAuth.getInstance().getCurrentUser()==null)
			loginAsAnonymous();
		else
			fetchCountries();
	}
	
	@Override
	public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		try {
			((AuthenticationActivity) getActivity()).setToolbarTitle(R.string.select_country);
		}
		catch (Exception e) {
		}
		
		this.countriesContainer=view.findViewById(R.id.countries_container);
		this.errorMessage=view.findViewById(R.id.error_message);
	}
	
	public void setOnCountrySelectedListener(OnCountrySelectedListener listener) {
		onCountrySelected=listener;
	}
	
	/**
	 * The host registers this through setOnCountrySelectedListener. Every call site checks it for
	 * null, so having no listener is allowed.
	 */
	public interface OnCountrySelectedListener {
		void onError();
		
		void onNoCountriesFound();
		
		void onSelected(Country country);
	}
}
