/*
 * Handles popup menu clicks for two menus, chosen by kind: app actions on an AppInfoScreen, and a
 * user picker on the main screen. Most app actions run a shell command through RootChecker against
 * AppContext.userId and show a success or failure toast. Freeze and thaw go through
 * AppStateChecker and then rebind the screen's bottom bar. Picking a user writes
 * AppContext.userId, which every later app action reads, then relabels the list header and reloads
 * the list.
 */
package app.backup;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.RemoteException;
import android.view.MenuItem;
import android.view.View;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONArray;

import backup.BackupRecord;
import core.AppContext;
import appstate.AppStateChecker;
import root.RootChecker;
import util.ErrorLog;
import torritix.toolkit.R;
import torritix.toolkit.ui.MainActivity;

/**
 * kind 0 needs listener to be an AppInfoScreen and any other kind a UserMenuClickListener; a
 * mismatched pair throws ClassCastException at the cast.
 */
public final class AppActionMenuListener implements PopupMenu.OnMenuItemClickListener {
    /**
     * 0 selects the app-action menu; any other value selects the user-switch menu.
     */
    public final int kind;
    public final View.OnClickListener listener;

    // 3 freezes the app, 0 restores its default state
    public final void applyFreezeState(int state) throws RemoteException {
        AppStateChecker checker = AppContext.stateChecker;
        AppInfoScreen activity = (AppInfoScreen) listener;

        // The state is set for the currently selected user, not for user 0.
        checker.setEnabledState(activity.appInfo.packageName, state, AppContext.userId);
        BackupRecord info = activity.appInfo;
        // The cached enabledState is set to -1 before the bottom bar is rebound from this record.
        info.enabledState = -1;
        activity.bottomBar.bind(info);
        // Gives the info screen RESULT_FIRST_USER as its result, as the uninstall path also does.
        activity.setResult(Activity.RESULT_FIRST_USER);
    }

    // Other users can only be reached through a root shell
    public final void launchActivity(int userId, Intent intent) {
        // Only the userId argument picks the path; the shell command itself formats
        // AppContext.userId, which is the value onMenuItemClick passes in.
        if (userId == 0) {
            ((AppInfoScreen) listener).startActivity(intent);
            return;
        }

        // Example: flags 0x10000000 give Integer.toHexString "10000000", so the command ends "-f
        // 0x10000000". The package/class pair is wrapped in single quotes.
        showResult(RootChecker.runCommand(String.format("am start --user %s -n '%s/%s' -f 0x%s",
            AppContext.userId, intent.getComponent().getPackageName(),
            intent.getComponent().getClassName(),
            Integer.toHexString(intent.getFlags()))));
    }

    @Override
    public final boolean onMenuItemClick(MenuItem item) {
        int kind = this.kind;
        View.OnClickListener listener = this.listener;
        boolean handled = true;

        switch (kind) {
            case 0: {
                // Any Throwable from a command, a state call or a cast is logged, and the click is
                // reported as unhandled.
                try {
                    switch (item.getItemId()) {
                        case R.string.clear_data: {
                            showResult(RootChecker.runCommand(String.format("pm clear --user %s %s",
                                AppContext.userId, ((AppInfoScreen) listener).appInfo.packageName)));
                            break;
                        }

                        case R.string.force_stop: {
                            showResult(RootChecker.runCommand(String.format("am force-stop --user %s %s",
                                AppContext.userId, ((AppInfoScreen) listener).appInfo.packageName)));
                            break;
                        }

                        case R.string.freeze_app: {
                            applyFreezeState(3);
                            break;
                        }

                        case R.string.thaw_app: {
                            applyFreezeState(0);
                            break;
                        }

                        case R.string.uninstall_app: {
                            boolean success = RootChecker.runCommand(String.format("pm uninstall --user %s %s",
                                AppContext.userId, ((AppInfoScreen) listener).appInfo.packageName));

                            showResult(success);

                            // On failure the toast is the only effect, and the record and screen
                            // stay as they were.
                            if (success) {
                                ((AppInfoScreen) listener).setResult(Activity.RESULT_FIRST_USER);

                                ((AppInfoScreen) listener).appInfo.installed = false;

                                int backupCount = 0;
                                JSONArray backups = ((AppInfoScreen) listener).appInfo.backups;

                                // A null backups array counts as zero backups.
                                if (backups != null) {
                                    backupCount = backups.length();
                                }

                                // With no backups left the screen closes; otherwise it stays open
                                // and only its backup button is refreshed.
                                if (backupCount == 0) {
                                    ((AppInfoScreen) listener).finish();
                                } else {
                                    ((AppInfoScreen) listener).updateBackupButton();
                                }
                            }

                            break;
                        }

                        case R.string.start_app: {
                            AppStateChecker checker = AppContext.stateChecker;
                            String packageName = ((AppInfoScreen) listener).appInfo.packageName;
                            Intent intent = checker.getLaunchIntent(AppContext.userId, packageName);

                            // A null launch intent leads to one thaw-and-retry, and only when the
                            // app's state is 3.
                            if (intent == null) {
                                checker = AppContext.stateChecker;
                                packageName = ((AppInfoScreen) listener).appInfo.packageName;
                                int state = checker.getEnabledState(AppContext.userId, packageName);

                                // A frozen app has no launch intent until it is thawed
                                if (state == 3) {
                                    applyFreezeState(0);

                                    Toast.makeText((AppInfoScreen) listener,
                                        ((AppInfoScreen) listener).getString(R.string.app_thawed), Toast.LENGTH_SHORT).show();

                                    checker = AppContext.stateChecker;
                                    packageName = ((AppInfoScreen) listener).appInfo.packageName;
                                    intent = checker.getLaunchIntent(AppContext.userId, packageName);
                                }
                            }

                            // If there is still no intent, the click is reported unhandled without
                            // a toast.
                            if (intent != null) {
                                launchActivity(AppContext.userId, intent);
                            } else {
                                handled = false;
                            }

                            break;
                        }

                        case R.string.system_settings: {
                            // The "package:" URI makes the system settings screen open on this
                            // app's details page.
                            Uri uri = Uri.parse("package:" + ((AppInfoScreen) listener).appInfo.packageName);
                            Intent intent = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS", uri);

                            ((AppInfoScreen) listener).startActivity(intent);
                            break;
                        }

                        // Unknown item ids fall through to false, so the menu framework can handle
                        // them.
                        default: {
                            handled = false;
                            break;
                        }
                    }
                } catch (Throwable e) {
                    ErrorLog.logError(e);
                    return false;
                }

                return handled;
            }

            default: {
                UserMenuClickListener listener2 = (UserMenuClickListener) listener;

                // If promptBackupHome returns true, the switch is skipped and the click is
                // reported unhandled.
                if (!listener2.activity.promptBackupHome()) {
                    String userText = item.getTitle().toString();
                    // The item title is the user id as text, for example "10" parses to 10. A
                    // non-numeric title throws NumberFormatException, which this branch does not
                    // catch.
                    int userId = Integer.parseInt(userText);

                    // Picking the user that is already selected changes nothing but still counts
                    // as handled.
                    if (userId != AppContext.userId) {
                        AppContext.userId = userId;

                        MainScreen activity = listener2.activity;
                        // The header row's holder is stored as the list view's tag, and the user
                        // label is found through its itemView.
                        TextView tv = (TextView) ((widget.SimpleViewHolder) activity.findViewById(R.id.list).getTag()).itemView
                            .findViewById(R.id.tv_user_id);

                        tv.setText(activity.getString(R.string.user_id, userText));

                        StorageVolumeScanner states = MainActivity.viewState;

                        // Flagged stale before startLoad() so the list is rebuilt for the new user.
                        states.firstLoad = true;
                        states.startLoad();
                    }

                    handled = true;
                } else {
                    handled = false;
                }

                break;
            }
        }

        return handled;
    }

    public AppActionMenuListener(View.OnClickListener listener, int kind) {
        this.kind = kind;
        this.listener = listener;
    }

    /**
     * The cast means this works only when listener is an AppInfoScreen, that is, for kind 0.
     */
    public final void showResult(boolean success) {
        Toast.makeText((AppInfoScreen) listener,
            success ? R.string.success : R.string.failed, Toast.LENGTH_SHORT).show();
    }
}
