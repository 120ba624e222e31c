/*
 * Drives the activity's toolbar for each screen the app shows. initViews binds the views and
 * listeners once; the show methods then switch between drawer navigation and a back arrow, and
 * show or hide the browser nav buttons, the title and the owned/downloaded segmented toggle. A
 * category spinner is filled from JSON by updateCategories and reports selections to the web app
 * through activity.invokeApi, as do the segmented toggle and the purchase-close handler. The
 * ToolbarState pair, set by applyState and replayed by restoreState, governs only the spinner,
 * while titleLocked blocks category updates as long as a pushed title is shown.
 */
package com.zalvitro.androidreader;

import air.com.yudu.ReaderAIR3118732.R;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import com.addisonelliott.segmentedbutton.SegmentedButtonGroup;
import com.zalvitro.androidreader.helpers.ConfigValues;
import com.zalvitro.androidreader.helpers.DownloadsViewState;
import com.zalvitro.androidreader.helpers.LanguageInfo;
import com.zalvitro.androidreader.helpers.StringQuoter;
import com.zalvitro.androidreader.helpers.StringValues;
import com.zalvitro.androidreader.helpers.UriUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections4.BidiMap;
import org.apache.commons.collections4.bidimap.DualHashBidiMap;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Controls the toolbar.
 */
class ToolbarController {

    protected Toolbar toolbar;
    private BaseActivity activity;
    private TextView backButton;
    private TextView forwardButton;
    private TextView doneButton;
    private ImageButton openExternallyButton;
    private ImageButton refreshButton;

    /**
     * Keyed by display name, while categoryNames keeps spinner order; updateCategories replaces
     * both together. With duplicate names the list keeps both entries and the map keeps the later
     * one.
     */
    private Map<String, LanguageInfo> categoriesByName = new HashMap<>();
    private List<String> categoryNames = new ArrayList<>();
    private Spinner categorySpinner;
    private SegmentedButtonGroup downloadsButtonGroup;
    /**
     * Two-way map between segment position and the label sent to the web app: 0 is owned and 1 is
     * downloaded; the inverse direction turns a label back into a position.
     */
    private BidiMap<Integer, String> segmentLabels;

    /**
     * Only the spinner's visibility depends on these; previousState is what restoreState
     * re-applies.
     */
    private ToolbarState currentState = ToolbarState.HIDDEN;
    private ToolbarState previousState = ToolbarState.HIDDEN;

    /**
     * Set by showTitle and cleared by the home, editions, default-category, owned-category and
     * purchase-close paths. While true, updateCategories ignores its input and onAppResumed
     * reinstalls the back arrow.
     */
    boolean titleLocked = false;

    ToolbarController(BaseActivity activity) {
        this.activity = activity;
    }

    /**
     * The spinner shows only when the state is VISIBLE and at least one category is loaded, so
     * VISIBLE with an empty list still hides it. Each call moves currentState into previousState.
     */
    private void applyState(ToolbarState state) {
        boolean categoryListIsEmpty = categoriesByName.isEmpty();
        boolean shouldHideSpinner = state == ToolbarState.HIDDEN || categoryListIsEmpty;
        categorySpinner.setVisibility(shouldHideSpinner ? View.GONE : View.VISIBLE);

        previousState = currentState;
        currentState = state;
    }

    private void bindBackButton() {
        backButton = activity.findViewById(R.id.toolbar_nav_back_button);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The guard skips an empty history; after a step, the enabled state of both arrows
                // is recomputed from the fragment.
                if (activity.inAppBrowserFragment.canGoBack()) {
                    activity.inAppBrowserFragment.goBack();
                    updateNavButtonState();
                }
            }
        });
    }

    private void bindDoneButton() {
        doneButton = activity.findViewById(R.id.toolbar_nav_done_button);
        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.restorePreviousFragment();
            }
        });
    }

    private void bindForwardButton() {
        forwardButton = activity.findViewById(R.id.toolbar_nav_forward_button);
        forwardButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (activity.inAppBrowserFragment.canGoForward()) {
                    activity.inAppBrowserFragment.goForward();
                    updateNavButtonState();
                }
            }
        });
    }

    private void bindOpenExternallyButton() {
        openExternallyButton = activity.findViewById(R.id.toolbar_nav_open_externally_button);
        openExternallyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Internal links are not handed off. Any other URL goes to an ACTION_VIEW intent,
                // and launchIntent gets the string resource for its failure message.
                Uri uri = Uri.parse(activity.inAppBrowserFragment.getUrl());
                if (!UriUtils.isInternalLink(uri)) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    activity.launchIntent(intent, R.string.browser_intent_failure_message);
                }
            }
        });
    }

    private void bindRefreshButton() {
        refreshButton = activity.findViewById(R.id.toolbar_nav_refresh_button);
        refreshButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.inAppBrowserFragment.reload();
            }
        });
    }

    private void setupDownloadsToggle() {
        segmentLabels = new DualHashBidiMap<>();

        segmentLabels.put(0, "owned");
        segmentLabels.put(1, "downloaded");

        downloadsButtonGroup = activity.findViewById(R.id.combined_downloads_button_group);
        downloadsButtonGroup.setOnPositionChangedListener(new SegmentedButtonGroup.OnPositionChangedListener() {
            @Override
            public void onPositionChanged(int position) {
                // The label is wrapped in double quotes so it arrives as a script string literal;
                // for example, position 1 sends "downloaded" with its quotes.
                activity.invokeApi("AppApi.goToCombinedDownloads", "\"" + segmentLabels.get(position) + "\"");
            }
        });
    }

    private void hideDownloadsToggle() {
        downloadsButtonGroup.setVisibility(View.GONE);
    }

    private void hideActionBarTitle() {
        ActionBar supportActionBar = activity.getSupportActionBar();
        if (supportActionBar != null) {
            supportActionBar.setDisplayShowTitleEnabled(false);
        }
    }

    private void hideNavButtons() {
        doneButton.setVisibility(View.GONE);
        backButton.setVisibility(View.GONE);
        forwardButton.setVisibility(View.GONE);
        refreshButton.setVisibility(View.GONE);
        openExternallyButton.setVisibility(View.GONE);
    }

    private void showNavButtons() {
        doneButton.setVisibility(View.VISIBLE);
        backButton.setVisibility(View.VISIBLE);
        forwardButton.setVisibility(View.VISIBLE);
        refreshButton.setVisibility(View.VISIBLE);

        int openExternallyButtonState;
        // When the config flag is set, the button becomes INVISIBLE rather than GONE, so it keeps
        // its layout space and the other buttons don't shift.
        boolean hideOpenExternalButton = ConfigValues.getBoolean("hideOpenExternalBrowserButton");

        if (hideOpenExternalButton) {
            openExternallyButtonState = View.INVISIBLE;
        } else {
            openExternallyButtonState = View.VISIBLE;
        }
        openExternallyButton.setVisibility(openExternallyButtonState);
    }

    /**
     * Shared start of the downloads-category screens: drawer navigation, no title, no nav buttons,
     * spinner hidden and title unlocked. Callers then show the downloads toggle.
     */
    private void resetToHome() {
        useDrawerNavigation();
        hideActionBarTitle();
        hideNavButtons();
        showToolbar();
        titleLocked = false;
        applyState(ToolbarState.HIDDEN);
    }

    private void setActionBarButtons(boolean isShowingBack) {
        ActionBar actionBar = activity.getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(isShowingBack);
            actionBar.setDisplayShowHomeEnabled(isShowingBack);
        }
    }

    private void setActionBarTitle(String title) {
        ActionBar actionBar = activity.getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.setTitle(title);
        }
    }

    private void setupDrawerToggle() {
        DrawerLayout drawer = activity.getDrawerLayout();
        // Passing the toolbar lets the toggle take over its navigation click, which replaces the
        // back-arrow listener that showNavigationBack installs. Each call builds a new toggle that
        // replaces the drawer's listener.
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(activity, drawer, toolbar,
                R.string.toolbar_open_drawer, R.string.toolbar_close_drawer);

        activity.drawerLayout.setDrawerListener(toggle);

        if (activity.getActionBar() != null) {
            activity.getActionBar().setHomeButtonEnabled(true);
        }

        // syncState matches the indicator to the drawer's current open or closed state.
        toggle.syncState();
    }

    private void setupToolbarButtons() {
        bindDoneButton();
        bindBackButton();
        bindForwardButton();
        bindRefreshButton();
        bindOpenExternallyButton();
        // Leaves the nav buttons visible; initViews then hides them through showHomeState.
        showNavButtons();
    }

    private void showDownloads(int position) {
        downloadsButtonGroup.setVisibility(View.VISIBLE);
        downloadsButtonGroup.setPosition(position, false);
    }

    private void showNavigationBack() {
        setActionBarButtons(true);
        // Overrides the drawer toggle's click handling, so the arrow closes the purchase view
        // instead of opening the drawer.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onPurchaseClosed();
            }
        });
    }

    private void useDrawerNavigation() {
        setActionBarButtons(false);
        setupDrawerToggle();
    }

    /**
     * The toolbar is hidden while an edition is open or the article fragment is current, and shown
     * otherwise. Re-applying previousState also swaps the two states: current VISIBLE with
     * previous HIDDEN becomes current HIDDEN with previous VISIBLE, so a second call flips back.
     */
    void restoreState() {
        if (activity.editionOpen) {
            hideToolbar();
        } else {
            Fragment currentFragment = activity.currentFragment;
            if (currentFragment != null && currentFragment.equals(activity.articleFragment)) {
                hideToolbar();
            } else {
                showToolbar();
            }
        }

        applyState(previousState);
    }

    public void showEditionsPage() {
        useDrawerNavigation();
        showTitleKey("editions-page");
        hideNavButtons();
        showToolbar();
        titleLocked = false;
        applyState(ToolbarState.VISIBLE);
        hideDownloadsToggle();
    }

    public void showOwnedCategory() {
        resetToHome();
        // getKey gives the position of the owned label, which is 0.
        showDownloads(segmentLabels.getKey("owned"));
    }

    public void showHomeState() {
        useDrawerNavigation();
        hideNavButtons();

        showToolbar();
        titleLocked = false;
        applyState(ToolbarState.HIDDEN);
        hideDownloadsToggle();
    }

    /**
     * Unlike the other screen states, this leaves titleLocked unchanged.
     */
    public void showArticleState() {
        useDrawerNavigation();
        hideActionBarTitle();
        showNavButtons();
        showToolbar();
        applyState(ToolbarState.HIDDEN);
        hideDownloadsToggle();
    }

    public void showAppTitle() {
        setActionBarTitle(activity.getResources().getString(R.string.app_name));
    }

    public void showToolbar() {
        toolbar.setVisibility(View.VISIBLE);
    }

    void updateNavButtonState() {
        // The null checks let this run before initViews has bound the buttons.
        if (backButton != null) {
            backButton.setEnabled(activity.inAppBrowserFragment.canGoBack());
        }
        if (forwardButton != null) {
            forwardButton.setEnabled(activity.inAppBrowserFragment.canGoForward());
        }
    }

    public void hideToolbar() {
        toolbar.setVisibility(View.GONE);
    }

    /**
     * Resets the toolbar and selects the combined downloads segment for the given key.
     */
    public void showDefaultCategory(String categoryCode) {
        resetToHome();
        // Resolves categoryCode to a segment position through the label-to-position map, passing
        // owned alongside it.
        int position = UriUtils.resolveViewValue(categoryCode, "owned", segmentLabels.inverseBidiMap());
        showDownloads(position);
    }

    public void showTitle(String title) {
        showNavigationBack();
        setActionBarTitle(title);
        hideNavButtons();
        showToolbar();
        titleLocked = true;
        applyState(ToolbarState.HIDDEN);
        hideDownloadsToggle();
    }

    public void showTitleKey(String titleKey) {
        // For example, editions-page looks up toolbar.title.editions-page. A result equal to the
        // key counts as no entry, and the app name is shown instead.
        String key = "toolbar.title." + titleKey;
        String value = StringValues.getString(key);
        if (!key.equals(value)) {
            setActionBarTitle(value);
        } else {
            showAppTitle();
        }
    }

    /**
     * Must run before any other method here, since every view field is bound in it. Button and
     * toggle setup must come before showHomeState, which hides those views.
     */
    void initViews() {
        toolbar = activity.findViewById(R.id.toolbar);

        activity.setSupportActionBar(toolbar);

        categorySpinner = activity.findViewById(R.id.toolbar_spinner);
        categorySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, final View view, final int position, final long id) {
                // The position indexes categoryNames, whose order matches the adapter. The name
                // then yields the LanguageInfo; its code, quoted as a string literal, and its
                // containsAll flag, as true or false, go to the web app.
                String categoryName = categoryNames.get(position);
                LanguageInfo category = categoriesByName.get(categoryName);

                activity.invokeApi(
                        "AppApi.nativeSelectCategory",
                        StringQuoter.quote(category.getCode()), category.isContainsAll().toString());
            }

            @Override
            public void onNothingSelected(final AdapterView<?> parent) {
                // Do nothing.
            }
        });

        setupToolbarButtons();
        setupDownloadsToggle();
        showHomeState();
    }

    void updateCategories(String json) {
        // A pushed title owns the toolbar, so category lists that arrive meanwhile are dropped,
        // not queued.
        if (titleLocked) {
            return;
        }

        try {
            String previouslySelectedCategoryName = "";

            // The previous selection is remembered by name rather than position, because the new
            // list may be reordered. getSelectedItemPosition returns -1 when nothing is selected,
            // and the bounds check catches that.
            int previouslySelectedCategoryIndex = categorySpinner.getSelectedItemPosition();
            boolean previouslySelectedCategoryIndexIsInBounds = previouslySelectedCategoryIndex > -1
                    && previouslySelectedCategoryIndex < categoryNames.size();

            if (previouslySelectedCategoryIndexIsInBounds) {
                previouslySelectedCategoryName = categoryNames.get(previouslySelectedCategoryIndex);
            }

            // Parsed before the lists are replaced, so poorly formatted JSON leaves them as they are.
            JSONArray categories = new JSONArray(json);
            categoriesByName = new HashMap<>();
            categoryNames = new ArrayList<>();

            int defaultCategoryIndex = -1;

            int numCategories = categories.length();
            // Both collections are already empty here, so applyState hides the spinner whatever
            // state it is given.
            if (numCategories == 0) {
                applyState(ToolbarState.HIDDEN);
                return;
            }

            for (int i = 0; i < numCategories; i++) {
                JSONObject categoryJson = categories.optJSONObject(i);
                LanguageInfo category = new LanguageInfo(categoryJson);
                String name = category.getName();

                // If several entries are marked default, the last one wins.
                if (category.isDefault()) {
                    defaultCategoryIndex = i;
                }

                categoriesByName.put(name, category);
                categoryNames.add(name);
            }

            ArrayAdapter<String> adapter = new ArrayAdapter<>(
                    activity,
                    R.layout.toolbar_spinner_item,
                    categoryNames
            );
            adapter.setDropDownViewResource(R.layout.toolbar_spinner_dropdown_item);

            categorySpinner.setAdapter(adapter);

            // For example, if French was at index 2 and the new list is English, French, index 1
            // is selected; if French had gone, the default entry's index would be used.
            selectCategoryAt(previouslySelectedCategoryName, defaultCategoryIndex);
        } catch (JSONException e) {
            // Do nothing, this json is poorly formatted
        }
    }

    /**
     * Falls back to defaultCategoryIndex when the name is absent, and marks the spinner VISIBLE
     * before selecting.
     */
    private void selectCategoryAt(String categoryName, int defaultCategoryIndex) {
        int categoryIndex = categoryNames.indexOf(categoryName);

        if (categoryIndex < 0) {
            categoryIndex = defaultCategoryIndex;
        }

        applyState(ToolbarState.VISIBLE);

        categorySpinner.setSelection(categoryIndex);
    }

    void selectCategory(String categoryCode) {
        // An unknown code gives a null name, so indexOf returns -1 and the selection is left
        // alone.
        String categoryName = findCategoryName(categoryCode);
        int categoryIndex = categoryNames.indexOf(categoryName);
        if (categoryIndex > -1) {
            categorySpinner.setSelection(categoryIndex);
        }
    }

    private String findCategoryName(String categoryCode) {
        // Scans the loaded categories and returns the name of the first one whose code matches, or
        // null.
        for (LanguageInfo category : categoriesByName.values()) {
            if (category.getCode().equals(categoryCode)) {
                return category.getName();
            }
        }

        return null;
    }

    /**
     * Tells the web app to close the purchase view and unlocks the title. It then rebuilds the
     * toolbar for whichever downloads view DownloadsViewState reports; in any other view the
     * toolbar is left as it is.
     */
    void onPurchaseClosed() {
        activity.invokeApi("AppApi.closePurchaseView");

        titleLocked = false;

        if (DownloadsViewState.INSTANCE.isEditionList()) {
            showEditionsPage();
        } else if (DownloadsViewState.INSTANCE.isCombinedDownloadsOwned()) {
            showOwnedCategory();
        }
    }

    void onAppResumed() {
        if (activity.getSupportActionBar() != null) {
            // On each resume, title display is re-enabled and the nav buttons are hidden.
            activity.getSupportActionBar().setDisplayShowTitleEnabled(true);
        }

        hideNavButtons();

        if (titleLocked) {
            showNavigationBack();
        }
    }

    /**
     * Whether the category spinner may be shown.
     */
    private enum ToolbarState {
        /**
         * VISIBLE only permits the spinner; applyState still hides it when no categories are
         * loaded.
         */
        VISIBLE, HIDDEN
    }

}
