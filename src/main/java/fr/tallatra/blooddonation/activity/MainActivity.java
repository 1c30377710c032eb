/*
 * Hosts every screen of the app in one fragment container under a toolbar and a navigation drawer,
 * swapping fragments with replace transactions. The map screen, or the first-run information form,
 * is committed as the root without a back-stack entry. Other screens are pushed on the back stack,
 * so back and home lead toward that root. Whenever the visible fragment may change, setupToolbar
 * works out the title and which action items show, and it needs the options menu to exist first.
 * The activity also keeps the last postcode reported by the map for the post-donation dialog, the
 * ids behind the notification popup, and the write-permission snackbar.
 */
package fr.tallatra.blooddonation.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageButton;
import android.widget.PopupMenu;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.navigation.NavigationView;
import com.google.android.material.snackbar.Snackbar;

import fr.tallatra.blooddonation.Database;
import fr.tallatra.blooddonation.R;
import fr.tallatra.blooddonation.dialog.InformationDialog;
import fr.tallatra.blooddonation.dialog.PostDonationDialog;
import fr.tallatra.blooddonation.dialog.SupportDialog;
import fr.tallatra.blooddonation.fragment.AboutFragment;
import fr.tallatra.blooddonation.fragment.DonationFragment;
import fr.tallatra.blooddonation.fragment.DonationInfoFragment;
import fr.tallatra.blooddonation.fragment.InformationFragment;
import fr.tallatra.blooddonation.fragment.LicencesFragment;
import fr.tallatra.blooddonation.fragment.MapsFragment;
import fr.tallatra.blooddonation.fragment.NotificationFragment;
import fr.tallatra.blooddonation.fragment.PrefFragment;
import fr.tallatra.blooddonation.objects.BloodSite;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class MainActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener {

    /**
     * Created in onCreate. onPostCreate, onConfigurationChanged and onOptionsItemSelected all
     * forward to it, so it must be set before they run.
     */
    private ActionBarDrawerToggle mDrawerToggle;
    /**
     * Saved by onCreateOptionsMenu and null until then. setupToolbar does nothing while it is
     * null, and the deletion-mode callback reads items from it.
     */
    private Menu optionMenu;
    /**
     * The write-permission snackbar on screen, or null. dismissSnackBar clears it when the user
     * leaves for another screen.
     */
    private Snackbar barWrite;
    /**
     * Database ids of the sites listed in the notification popup, in item order: popup item id n
     * maps to index n - 1. The list is rebuilt each time the popup opens.
     */
    private List<Long> notifications;
    /**
     * Given to each new MapsFragment so the map can report its postcode back to this activity.
     */
    private MapsFragment.PostCodeUpdateListener postCodeUpdateListener;
    /**
     * Last postcode reported by the map. It is sent to the post-donation dialog under the key
     * "depId".
     */
    private int postCode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_activity);

        // Set up global variables
        notifications = new ArrayList<>();
        // -1 means no postcode is known yet. The post-donation dialog gets -1 if it opens before
        // the map reports one.
        postCode = -1;
        postCodeUpdateListener = new MapsFragment.PostCodeUpdateListener() {
            @Override
            public void onPostCodeChange(int id) {
                postCode = id;
            }
        };

        // Apply toolbar
        Toolbar toolbar = findViewById(R.id.history_toolbar);
        setSupportActionBar(toolbar);

        // Add listener to nav view
        NavigationView navigationView = findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);

        // Create listener for menu opening
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        mDrawerToggle = new ActionBarDrawerToggle(
            this,
            drawer,
            R.string.drawer_open,
            R.string.drawer_close) {

            @Override
            public void onDrawerClosed(View v) {
                super.onDrawerClosed(v);
            }

            @Override
            public void onDrawerOpened(View v) {
                super.onDrawerOpened(v);
            }
        };
        // Registering the toggle as a drawer listener lets its icon follow the drawer as it opens
        // and closes.
        drawer.addDrawerListener(mDrawerToggle);

        // Add a listener when the back button is used
        final FragmentManager manager = getSupportFragmentManager();
        // Any push or pop of the back stack, including one from the system back key, refreshes the
        // toolbar from whatever fragment the container now holds.
        manager.addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
                setupToolbar(null);
            }
        });

        // choose the first screen to display
        if (Database.getInstance(MainActivity.this).isFirstTime()) {
            // if first time, show the form
            showEditInformation(false);
        } else {
            // if not first time, show the maps
            showMaps();
        }
    }

    /**
     * Handle the result of the localisation and write permission requests
     *
     * @param requestCode  code of the permission request
     * @param permissions  combination of permission given
     * @param grantResults result of previous permission
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Request 1 returns two results, and one granted entry is enough. For example {GRANTED,
        // DENIED} starts location updates, while {DENIED, DENIED} falls to the branch below.
        // Results of another length, such as an empty array, reach neither branch.
        if (requestCode == 1 && grantResults.length == 2 &&
            (grantResults[0] == PackageManager.PERMISSION_GRANTED || grantResults[1] == PackageManager.PERMISSION_GRANTED)) {

            // launch the action depending on the result
            Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.fragment_container);
            // Updates start only if the map is still the visible screen; otherwise the grant is
            // not acted on here.
            if (fragment instanceof MapsFragment) {
                // start the update
                ((MapsFragment) fragment).startUpdateLocations();
            }
        } else if (requestCode == 1 && grantResults.length == 2) {
            // setup the disabling of permissions
            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
            // Neither permission was granted, so the preference records that localisation is off.
            // apply writes it in the background.
            editor.putBoolean("deactivate_localisation", true);
            editor.apply();
        }

        // write permission result
        if (requestCode == 2 && grantResults.length == 1) {
            // Only a refusal needs action. The indefinite snackbar stays until Retry is tapped or
            // dismissSnackBar is called.
            if (grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                // display help for the user
                barWrite = Snackbar
                    .make(findViewById(R.id.fragment_container), R.string.need_write, Snackbar.LENGTH_INDEFINITE)
                    .setAction(R.string.retry, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The fragment is looked up at click time because the user may have
                            // changed screens since the snackbar appeared.
                            Fragment f = getSupportFragmentManager().findFragmentById(R.id.fragment_container);

                            // from API 23, check whether the permission can still be asked
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                // permissions[0] is the single permission from the request being
                                // handled. A false answer sends the user to system settings
                                // instead of asking again.
                                if (!shouldShowRequestPermissionRationale(permissions[0])) {
                                    // not possible to ask a permission, so go to setting
                                    Intent i = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                    // The "package" URI opens the system details page for this
                                    // app, where the permission can be turned on by hand.
                                    i.setData(Uri.fromParts("package", getPackageName(), null));
                                    startActivityForResult(i, 5);

                                    // don't forget to dismiss the snackbar
                                    dismissSnackBar();
                                } else if (f instanceof MapsFragment) {
                                    ((MapsFragment) f).askWritePermission();
                                }
                            } else if (f instanceof MapsFragment) {
                                ((MapsFragment) f).askWritePermission();
                            }

                            // don't forget to dismiss the snackbar
                            dismissSnackBar();
                        }
                    });
                barWrite.show();
            }
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // Sync the toggle state after onRestoreInstanceState has occurred.
        if (mDrawerToggle != null) {
            // Draws the toggle icon in the state that matches the drawer after the saved state is
            // restored.
            mDrawerToggle.syncState();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Keep the state of the drawer in sync with the lifecycle
        mDrawerToggle.onConfigurationChanged(newConfig);
    }

    /**
     * Display the map on the primary view
     */
    private void showMaps() {
        // toolbar management
        ActionBar actionBar = getSupportActionBar();
        // On the map screen the home button shows the drawer toggle's icon, and its clicks go to
        // onOptionsItemSelected.
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);
        final FragmentManager fragmentManager = getSupportFragmentManager();

        // Display the map
        MapsFragment vFragment = MapsFragment.newInstance(postCodeUpdateListener);
        FragmentTransaction fTransaction = fragmentManager.beginTransaction();
        // This replace is not added to the back stack, so the map becomes the root screen that
        // back presses and the home entry return to.
        fTransaction.replace(R.id.fragment_container, vFragment);
        fTransaction.commit();
        // The new fragment is passed in directly because commit is asynchronous. findFragmentById
        // could still return the previous fragment at this point.
        setupToolbar(vFragment);

        // check if this is the first time for the support
        if (!Database.getInstance(this).hasShownSupport()) {
            // show a dialog asking to the user what they support
            SupportDialog dialog = new SupportDialog();
            // The dialog cannot be cancelled, so the user must answer it. It is shown again on
            // every showMaps call for as long as hasShownSupport returns false.
            dialog.setCancelable(false);
            dialog.show(getSupportFragmentManager(), null);
        }
    }

    /**
     * Display the form with the information to edit or to provide the first time
     */
    private void showEditInformation(final boolean editMode) {
        // toolbar management
        final FragmentManager fragmentManager = getSupportFragmentManager();

        // In first-run mode (editMode false), validating swaps in the map as the new root. In edit
        // mode, reached from preferences, it pops the whole back stack back to the root screen.
        InformationFragment vFragment = InformationFragment.newInstance(editMode, new InformationFragment.InformationListener() {
            @Override
            public void onValidate(boolean firstTime) {
                if (firstTime) {
                    // display the map
                    showMaps();
                } else {
                    // go back to the previous screen
                    fragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                }

                // Hide the keyboard
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                View v = getCurrentFocus();
                if (v == null) {
                    // When nothing has focus, a new unattached View is used so getWindowToken can
                    // still be called on something.
                    v = new View(MainActivity.this);
                }

                // The keyboard is hidden after the screen change is requested. Without an input
                // service only the keyboard step is skipped.
                if (imm == null) {
                    return;
                }

                imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
            }
        });
        FragmentTransaction fTransaction = fragmentManager.beginTransaction();
        fTransaction.replace(R.id.fragment_container, vFragment);
        // Only edit mode is pushed on the back stack. The first-run form replaces the root and
        // cannot be reached with back.
        if (editMode) fTransaction.addToBackStack(null);
        fTransaction.commit();
        setupToolbar(vFragment);
    }

    /**
     * Display the about screen information on the primary view
     */
    private void showAbout() {
        // Toolbar management
        final FragmentManager fragmentManager = getSupportFragmentManager();

        // The licence link pushes one more entry, so pressing back on the licences screen returns
        // to this about screen.
        AboutFragment vFragment = AboutFragment.newInstance(new AboutFragment.OnLicenceClickListener() {
            @Override
            public void onLicenceClick() {
                showLicence();
            }
        });
        FragmentTransaction fTransaction = fragmentManager.beginTransaction();
        fTransaction.replace(R.id.fragment_container, vFragment);
        fTransaction.addToBackStack(null);
        fTransaction.commit();
        setupToolbar(vFragment);
    }

    /**
     * Display the donation history on the primary view
     */
    private void showDonation() {
        // Toolbar management
        final FragmentManager fragmentManager = getSupportFragmentManager();

        // The donation list reports deletion-mode changes so the trash and add actions can swap
        // places. This callback needs optionMenu to be created already.
        DonationFragment vFragment = DonationFragment.newInstance(new DonationFragment.OnDeletionModeListener() {
            @Override
            public void onDeleteModeChange(boolean deleteMode) {
                MenuItem deleteItem = optionMenu.findItem(R.id.action_del);
                MenuItem addItem = optionMenu.findItem(R.id.action_add);

                if (deleteMode) {
                    // handle the display of the trashcan
                    deleteItem.setVisible(true);
                    addItem.setVisible(false);
                } else {
                    // handle the display of the add button
                    deleteItem.setVisible(false);
                    addItem.setVisible(true);
                }
            }
        });
        FragmentTransaction fTransaction = fragmentManager.beginTransaction();
        fTransaction.replace(R.id.fragment_container, vFragment);
        fTransaction.addToBackStack(null);
        fTransaction.commit();
        setupToolbar(vFragment);
    }

    /**
     * Display the donation information screen
     */
    private void showDonationInfo() {
        // toolbar management
        final FragmentManager fragmentManager = getSupportFragmentManager();

        DonationInfoFragment vFragment = new DonationInfoFragment();
        FragmentTransaction fTransaction = fragmentManager.beginTransaction();
        fTransaction.replace(R.id.fragment_container, vFragment);
        fTransaction.addToBackStack(null);
        fTransaction.commit();
        setupToolbar(vFragment);
    }

    /**
     * Display the licences of the libraries used
     */
    private void showLicence() {
        // toolbar management
        final FragmentManager fragmentManager = getSupportFragmentManager();

        LicencesFragment vFragment = new LicencesFragment();
        FragmentTransaction fTransaction = fragmentManager.beginTransaction();
        fTransaction.replace(R.id.fragment_container, vFragment);
        fTransaction.addToBackStack(null);
        fTransaction.commit();
        setupToolbar(vFragment);
    }

    /**
     * Display the notification history for the current user
     */
    private void showNotifications() {
        // toolbar management
        final FragmentManager fragmentManager = getSupportFragmentManager();

        // display the right fragment
        NotificationFragment vFragment = new NotificationFragment();
        FragmentTransaction fTransaction = fragmentManager.beginTransaction();
        fTransaction.replace(R.id.fragment_container, vFragment);
        fTransaction.addToBackStack(null);
        fTransaction.commit();
        setupToolbar(vFragment);
    }

    /**
     * Display the preference view on the primary view
     */
    private void showPrefs() {
        // Toolbar management
        final FragmentManager fragmentManager = getSupportFragmentManager();

        // Display the right fragment
        PrefFragment vFragment = PrefFragment.newInstance(new PrefFragment.OnEditPersonnalInfoListener() {
            @Override
            public void onEditPesonnalInfoClick() {
                // Personal information opens in edit mode. It is pushed above the preferences
                // screen, and validating pops every entry back to the root.
                showEditInformation(true);
            }
        });
        FragmentTransaction fTransaction = fragmentManager.beginTransaction();
        fTransaction.replace(R.id.fragment_container, vFragment);
        fTransaction.addToBackStack(null);
        fTransaction.commit();
        setupToolbar(vFragment);
    }

    /**
     * Update the toolbar information
     *
     * @param f current Fragment given to setup
     */
    void setupToolbar(Fragment f) {
        // A null fragment means using whatever the container shows now, as the back-stack listener
        // and the back key do.
        if (f == null) {
            // get the current fragment
            f = getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        }

        // toolbar management
        ActionBar actionBar = getSupportActionBar();

        // Before onCreateOptionsMenu there are no items to show or hide. onCreateOptionsMenu calls
        // this method again once the menu exists.
        if (optionMenu == null) {
            // no need to setup the toolbar when it's not yet created
            return;
        }

        // emulate a reset of the toolbar
        MenuItem notifItem = optionMenu.findItem(R.id.action_notif);
        // All four action items start hidden, and only the branch for the current fragment turns
        // its own items back on. A fragment type not listed below keeps the previous title and
        // shows no actions.
        notifItem.setVisible(false);
        MenuItem addItem = optionMenu.findItem(R.id.action_add);
        addItem.setVisible(false);
        MenuItem deleteItem = optionMenu.findItem(R.id.action_del);
        deleteItem.setVisible(false);
        MenuItem helpItem = optionMenu.findItem(R.id.action_help);
        helpItem.setVisible(false);

        // check for the fragment to apply customized events
        if (f instanceof DonationFragment) {
            actionBar.setTitle(getString(R.string.donations));

            // handle the display of the trashcan
            if (((DonationFragment) f).isInDeletionMode()) {
                deleteItem.setVisible(true);
                addItem.setVisible(false);
            } else {
                addItem.setVisible(true);
                deleteItem.setVisible(false);
            }
        } else if (f instanceof PrefFragment) {
            actionBar.setTitle(getString(R.string.preference));
        } else if (f instanceof MapsFragment) {
            actionBar.setTitle(getString(R.string.app_name));
            // Only the map screen shows the notification button.
            notifItem.setVisible(true);
        } else if (f instanceof InformationFragment) {
            actionBar.setTitle(getString(R.string.info_title));
            helpItem.setVisible(true);
        } else if (f instanceof AboutFragment) {
            actionBar.setTitle(getString(R.string.about));
        } else if (f instanceof DonationInfoFragment) {
            actionBar.setTitle(getString(R.string.donation_info));
        } else if (f instanceof NotificationFragment) {
            actionBar.setTitle(getString(R.string.notif_title));
        } else if (f instanceof LicencesFragment) {
            actionBar.setTitle(getString(R.string.licence));
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem menuItem) {
        // Handle navigation view item clicks here.
        switch (menuItem.getItemId()) {
            case R.id.nav_home:
                // Show the primary maps fragment
                getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                break;
            case R.id.nav_preferences:
                showPrefs();
                // Leaving for another screen removes the write-permission snackbar, because its
                // retry looks for the map.
                dismissSnackBar();
                break;
            case R.id.nav_my_donation:
                showDonation();
                dismissSnackBar();
                break;
            // The legend and post-donation entries open dialogs over the current screen, so the
            // snackbar is left in place.
            case R.id.nav_legend:
                // show the legend
                openLegendDialog();
                break;
            case R.id.nav_about:
                showAbout();
                dismissSnackBar();
                break;
            case R.id.nav_post_don:
                // show the post donation dialog
                openPostDonationDialog();
                break;
            case R.id.nav_user_information:
                showDonationInfo();
                dismissSnackBar();
                break;
        }

        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        // Every entry closes the drawer. Returning true marks the tapped item as selected.
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    private void dismissSnackBar() {
        if (barWrite != null) {
            // remove the snackbar if present
            barWrite.dismiss();
            // Setting the field to null makes a second call do nothing. The retry handler can call
            // this twice in one click.
            barWrite = null;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main_menu, menu);
        // Kept for setupToolbar and the deletion-mode callback, which both read items from it
        // later.
        optionMenu = menu;

        // handle button images
        MenuItem notifItem = optionMenu.findItem(R.id.action_notif);
        // The notification item uses a custom button as its action view, so taps go to this
        // listener and not to onOptionsItemSelected.
        final ImageButton button = (ImageButton) getLayoutInflater().inflate(R.layout.notif, null);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // create a popup menu
                PopupMenu popupMenu = new PopupMenu(MainActivity.this, v);

                // add to the popup menu the notifications
                List<BloodSite> sites = Database.getInstance(MainActivity.this.getApplicationContext()).getNotifications();
                // Each opening reloads the notifications from the database and rebuilds the id
                // list to match the new popup items.
                notifications.clear();

                int i = 0;
                // get the info of each site
                for (BloodSite s : sites) {
                    // At most three sites are listed. Because ++i starts item ids at 1, the ids
                    // are 1, 2 and 3 for indexes 0, 1 and 2 of notifications.
                    if (i == 3) break;
                    DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.LONG, Locale.getDefault());
                    // Dates use the default locale's long style but always the Europe/Paris time
                    // zone, so the day shown does not depend on the device's zone.
                    dateFormat.setTimeZone(TimeZone.getTimeZone("Europe/Paris"));
                    String siteText = dateFormat.format(s.getDate().getTime()) + " - " + s.getCityName();
                    popupMenu.getMenu().add(Menu.NONE, ++i, Menu.NONE, siteText);

                    notifications.add(s.getDbId());
                }

                // More than three sites adds a "show all" item with id 4. No sites adds a
                // placeholder with id 1, and the id list stays empty.
                if (sites.size() > 3) {
                    popupMenu.getMenu().add(Menu.NONE, 4, Menu.NONE, getString(R.string.show_all));
                } else if (sites.size() == 0) {
                    popupMenu.getMenu().add(Menu.NONE, 1, Menu.NONE, getString(R.string.no_notif));
                }

                // show the pop up menu
                popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        // set the right event on the popup menu depending on the item
                        int index = item.getItemId() - 1;

                        // An empty list means the only item is the placeholder, so the click does
                        // nothing.
                        if (notifications.size() > 0) {
                            if (index == 3) {
                                // display the notification view
                                showNotifications();
                            } else {
                                // show the site information dialog
                                long id = notifications.get(index);

                                Bundle b = new Bundle();
                                b.putLong("siteId", id);
                                InformationDialog dialog = new InformationDialog();
                                dialog.setArguments(b);
                                dialog.show(MainActivity.this.getSupportFragmentManager(), "information dialog");

                                // don't display the item again
                                notifications.remove(index);
                                List<Long> tabNotif = new ArrayList<>();
                                tabNotif.add(id);
                                Database.getInstance(MainActivity.this.getApplicationContext()).skipNotifications(tabNotif);
                                popupMenu.getMenu().removeItem(item.getItemId());
                            }
                        }
                        return true;
                    }
                });

                popupMenu.show();
            }
        });
        notifItem.setActionView(button);

        // setup the toolbar
        setupToolbar(null);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Activate the navigation drawer toggle if clicked
        if (mDrawerToggle.onOptionsItemSelected(item)) {
            return true;
        }

        FragmentManager fragmentManager = getSupportFragmentManager();
        // Handle other action bar item clicks here.

        switch (item.getItemId()) {
            // setupToolbar makes add and delete visible only while a DonationFragment is in the
            // container, and these casts depend on that.
            case R.id.action_add:
                ((DonationFragment) fragmentManager.findFragmentById(R.id.fragment_container)).addDonation();
                return true;
            case R.id.action_del:
                // clicked on trashcan, get the fragment and ask the user to delete the given donation
                ((DonationFragment) fragmentManager.findFragmentById(R.id.fragment_container)).askRemoveDonation();
                return true;
            // Reached only when the toggle did not take the home click. It pops one back-stack
            // entry.
            case android.R.id.home:
                // back button
                fragmentManager.popBackStack();
                return true;
            case R.id.action_help:
                showHelpDialog();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @SuppressLint("InflateParams")
    private void showHelpDialog() {
        // Opened by the help action, which setupToolbar shows only on the information form. The
        // layout is inflated without a parent because a dialog view has none, which is why the
        // lint check is suppressed.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.help_title))
            .setView(getLayoutInflater().inflate(R.layout.help_dialog, null))
            .setCancelable(true)
            .setNegativeButton(R.string.close, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    dialogInterface.dismiss();
                }
            });

        builder.show();
    }

    @SuppressLint("InflateParams")
    private void openLegendDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder
            .setView(getLayoutInflater().inflate(R.layout.legend_dialog, null))
            .setTitle(R.string.legend)
            .setNegativeButton(R.string.close, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    dialogInterface.cancel();
                }
            })
            .show();
    }

    private void openPostDonationDialog() {
        PostDonationDialog dialog = new PostDonationDialog();

        Bundle args = new Bundle();
        // Passes the last postcode from the map, or -1 if none has been reported yet.
        args.putInt("depId", postCode);

        dialog.setArguments(args);
        dialog.show(getSupportFragmentManager(), "post donation phone number");
    }

    @Override
    public void onBackPressed() {
        DrawerLayout drawer = findViewById(R.id.drawer_layout);

        Fragment f = getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        DonationFragment df = null;
        if (f instanceof DonationFragment) {
            df = (DonationFragment) f;
        }

        // Back first closes an open drawer, then leaves deletion mode on the donation list. Only
        // when neither applies does it pop the screen.
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else if (df != null && df.isInDeletionMode()) {
            // go back to the previous state to disable deletion mode
            df.cancelDeletionMode();
        } else {
            super.onBackPressed();
            setupToolbar(null);
        }
    }
}
