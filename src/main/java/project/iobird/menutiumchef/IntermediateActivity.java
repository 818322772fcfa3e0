/*
 * Lets a signed-in user pick between the chef screen and the pro screen, and handles leaving the
 * app with a double back press. onCreate finishes at once when the launching intent carries the
 * "exit" flag or no user is signed in; otherwise each button starts its activity. The first back
 * press shows a toast and sets backPressPending, which a delayed reset clears after 2000 ms; a
 * second press inside that window starts AuthenticationActivity with an exit extra and finishes
 * this screen.
 */
package project.iobird.menutiumchef;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;

import app.auth.AppHelpers;
import app.auth.AuthUtils;

public class IntermediateActivity extends AppCompatActivity {
    public boolean backPressPending = false;

    private void openProMain(View v) {
        Intent proIntent = new Intent(IntermediateActivity.this, ProMainActivity.class);
        startActivity(proIntent);
    }

    private void openChefMain(View v) {
        Intent chefIntent = new Intent(IntermediateActivity.this, ChefMainActivity.class);
        startActivity(chefIntent);
    }

    @Override
    public void onBackPressed() {
        if (backPressPending) {
            Intent intent = new Intent(getApplicationContext(), AuthenticationActivity.class);
            // If an AuthenticationActivity is already in the task, CLEAR_TOP closes the activities
            // above it, so that instance receives the exit extra.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("exit", true);
            startActivity(intent);
            finish();
        } else {
            AppHelpers.showToast(this, R.string.again_to_exit);
            backPressPending = true;
            new Handler().postDelayed(this::resetBackPressPending,2000);
        }
    }

    private void resetBackPressPending() {
        backPressPending = false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getIntent().getBooleanExtra("exit", false) ||
                AuthUtils.getCurrentUser() == null) { // Exit requested or no user logged in
            finish();
            return;
        }
        setContentView(R.layout.activity_intermediate);
        Button chefUserButton = findViewById(R.id.chef_user_button);
        Button proUserButton = findViewById(R.id.pro_lite_user_button);

        proUserButton.setOnClickListener(this::openProMain);

        chefUserButton.setOnClickListener(this::openChefMain);
    }
}
