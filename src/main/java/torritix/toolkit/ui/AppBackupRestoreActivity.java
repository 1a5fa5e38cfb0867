/*
 * Lists installed apps (backup mode) or their backups (manage mode), lets the user tick the apk,
 * data and user parts per item or for the whole list, and runs the shared BackupTask to back up,
 * restore or delete the ticked parts. setBackupMode wires the list and starts a load on the static
 * loader; the loader calls onLoadFinished, which rebuilds the per-item maps and the per-type
 * totals when refreshPending is set, then posts message 196608 so handleMessage redraws the header
 * and list. Check box clicks instead adjust the item maps and the static modeCounts and modeStates
 * step by step. The action buttons read those totals before handing the task to
 * AppContext.executor.
 */
package torritix.toolkit.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import adapter.PartsHolder;
import adapter.ItemAdapter;
import lists.RecordClickListener;

import backup.AppInfoLoader;
import backup.BackupRecord;
import backup.BackupTask;
import backup.LoadListener;

import static backup.Status.STATUS_FOUND;
import static backup.Status.STATUS_MISSING;
import static backup.Status.STATUS_UNKNOWN;

import base.BaseActivity;

import core.AppContext;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;

import app.backup.BackupFinishHandler;
import app.backup.OpenDetailsListener;

import torritix.toolkit.R;

public final class AppBackupRestoreActivity extends BaseActivity implements LoadListener, View.OnClickListener, SearchView.OnQueryTextListener, Handler.Callback {
    /**
     * Per backup type, STATUS_FOUND when every listed item has that type ticked and STATUS_UNKNOWN
     * otherwise; ItemAdapter.updateHeader reads it for the header boxes. It is static, so it
     * outlives the activity.
     */
    public static final HashMap modeStates = new HashMap(3);

    /**
     * Per backup type, the number of items with that type ticked. A full refresh recounts it in
     * refreshModeState and clicks adjust it; the values are unboxed with intValue, so each type
     * needs an entry before a click or summary reads it.
     */
    public static final HashMap modeCounts = new HashMap(3);

    /**
     * Static loader shared by every instance; it holds the installed and displayed records, the
     * filter and the mode flags, and reports back through loadListener.
     */
    public final static AppInfoLoader listState = new AppInfoLoader();

    /**
     * whether the activity is in backup mode
     */
    public boolean backupMode;

    /**
     * whether a full refresh of the selection state is pending
     */
    public boolean refreshPending;

    /**
     * deadline for the second click on 'Delete'. used for double click detection
     */
    public long deleteDeadline;

    /**
     * progress dialog shown while the task runs
     */
    public BackupFinishHandler progressDialog;

    /**
     * Holder for the header row, built with the adapter on the first setBackupMode; it carries the
     * header check boxes, the count text and the selection summary.
     */
    public PartsHolder headerHolder;

    /**
     * When called from AppInfoActivity, everything up to and including the first blank line is
     * dropped, so "A\n\nB" shows as "B"; text with no blank line makes indexOf give -1 and loses
     * only its first character.
     */
    public static void showHelpDialog(Activity activity) {
        Resources resources = activity.getResources();
        String message = resources.getString(R.string.backup_restore_description);
        if (activity instanceof AppInfoActivity) {
            message = message.substring(message.indexOf("\n\n") + "\n\n".length());
        }
        AlertDialog dialog = new AlertDialog.Builder(activity).setTitle(R.string.help).setMessage(message).create();
        // The dialog's message view is only reachable once it is shown, so the text size is set
        // after show().
        dialog.show();
        ((TextView) dialog.findViewById(android.R.id.message)).setTextSize(TypedValue.COMPLEX_UNIT_PX, resources.getDimensionPixelSize(R.dimen.text_size_secondary));
    }

    /**
     * The switch item is added first with no title; setBackupMode gives it one naming the other
     * mode.
     */
    @Override
    public final boolean onCreateOptionsMenu(final Menu menu) {
        // mode switch item, titled by setBackupMode
        final MenuItem baseItem = menu.add(Menu.NONE, R.string.switch_to, Menu.NONE, null);

        try {
            setupSearch(this, menu, null, this);
            getMenuInflater().inflate(R.xml.menu_app, menu);

            // Checkable item mirroring the "finish_cancel" preference, off when the preference is
            // unset.
            menu.add(Menu.NONE, R.string.cancel_option_after_finish, Menu.NONE, R.string.cancel_option_after_finish).setCheckable(true).setChecked(AppContext.appPrefs.getBoolean("finish_cancel", false));
            final MenuItem helpItem = menu.add(Menu.NONE, R.string.help, Menu.NONE, R.string.help);
            helpItem.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_IF_ROOM);
            helpItem.setIcon(R.drawable.ic_help);
            return super.onCreateOptionsMenu(menu);
        } finally {
            // This runs in finally, after the search item has been added, because setBackupMode
            // looks that item up. It also runs if building the rest of the menu throws. Handed-on cp
            // ids name backups, so the screen opens on them in manage mode.
            setBackupMode(getIntent().getBooleanExtra("isBackup", true) && !getIntent().hasExtra("cpIds"), baseItem);
        }
    }

    /**
     * While checkBusy(true) reports true, no item is acted on and false is returned.
     */
    @Override
    public final boolean onOptionsItemSelected(final MenuItem item) {
        if (checkBusy(true)) {
            return false;
        }

        int itemId = item.getItemId();
        switch (itemId) {
            // Flips the stored "reverse_order" preference and the loader's static flag, then
            // reloads; result 1 is the same code onActivityResult here treats as a change from a
            // child screen.
            case R.id.reverse_order: {
                final boolean newOrder = !item.isChecked();
                item.setChecked(newOrder);
                AppContext.appPrefs.edit().putBoolean("reverse_order", newOrder).apply();
                AppInfoLoader.reverseOrder = newOrder;
                setResult(1);
                listState.startLoad();
                break;
            }
            case R.string.cancel_option_after_finish: {
                final boolean newValue = !item.isChecked();
                // The toast appears only when the option is being turned on.
                if (newValue) {
                    Toast.makeText(this, R.string.remaining_not_canceled_error, Toast.LENGTH_SHORT).show();
                }
                AppContext.appPrefs.edit().putBoolean("finish_cancel", newValue).apply();
                item.setChecked(newValue);
                break;
            }
            case R.string.help: {
                showHelpDialog(this);
                break;
            }
            case R.string.switch_to: {
                // The filter is cleared before the query so that onQueryTextChange sees no change
                // and starts no extra load. It also lets onLoadFinished prepare the maps for
                // the whole list, which it skips while filtered.
                listState.filterText = "";
                final MenuItem filter = optionsMenu.findItem(R.string.search);
                ((SearchView) filter.getActionView()).setQuery("", false);
                filter.collapseActionView();
                final boolean newMode = !backupMode;
                setBackupMode(newMode, item);
                break;
            }
            default: {
                // Items handled by handleCommonItem also mark a change and reload the list.
                if (!handleCommonItem(itemId)) {
                    return super.onOptionsItemSelected(item);
                }
                setResult(1);
                listState.startLoad();
            }
        }
        return true;
    }

    /**
     * Called once from onCreateOptionsMenu and again for each mode switch. The first call finds no
     * adapter and wires the list, header, task and buttons; later calls only stop scrolling. Each
     * call then sets the adapter, hint, buttons, title and labels for the mode, points the loader
     * at installed apps or backups, and starts a load that ends in onLoadFinished.
     */
    public final void setBackupMode(final boolean newMode, final MenuItem switchItem) {
        // This makes the next onLoadFinished and handleMessage recount from the whole list
        // instead of adjusting counts.
        refreshPending = true;

        Button okButton = (Button) findViewById(R.id.ok);
        BackupTask worker = BackupTask.INSTANCE;
        Button deleteButton = (Button) findViewById(R.id.delete);
        Button backupButton = (Button) findViewById(R.id.backup);

        final RecyclerView recyclerView = (RecyclerView) findViewById(R.id.list);
        ItemAdapter listAdapter = (ItemAdapter) recyclerView.getAdapter();
        final AppInfoLoader listEnv = listState;
        if (listAdapter == null) {
            listAdapter = new ItemAdapter(getLayoutInflater(), listEnv.displayedApps, this);
            listAdapter.itemListener = new OpenDetailsListener(this, 0);
            listAdapter.clickListener = new RecordClickListener(listAdapter);
            recyclerView.setLayoutManager(new LinearLayoutManager(this));
            recyclerView.setAdapter(listAdapter);
            View header = findViewById(R.id.header);
            headerHolder = new PartsHolder(listAdapter, header);

            // The task works on the loader's installedApps list object, the same records whose
            // parts are ticked here.
            worker.targets = listEnv.installedApps;
            listEnv.loadListener = this;

            okButton.setOnClickListener(this);
            deleteButton.setOnClickListener(this);
            backupButton.setOnClickListener(this);
        } else {
            // stop any running scroll
            recyclerView.stopScroll();
        }

        // In backup mode the delete and extra backup buttons are hidden and the ok button reads
        // Backup; in manage mode it reads Restore.
        listAdapter.backupMode = newMode;

        SearchView searchView = (SearchView) optionsMenu.findItem(R.string.search).getActionView();
        if (newMode) {
            searchView.setQueryHint(getString(R.string.search_hint));
            deleteButton.setVisibility(View.GONE);
            backupButton.setVisibility(View.GONE);
            setTitle(R.string.create_app_backup);

            okButton.setText(R.string.backup);
            switchItem.setTitle(getString(R.string.switch_to, getString(R.string.manage_app_backup)));
        } else {
            searchView.setQueryHint(getString(R.string.manage_app_backup_search_hint));
            deleteButton.setVisibility(View.VISIBLE);
            backupButton.setVisibility(View.VISIBLE);
            setTitle(R.string.manage_app_backup);

            okButton.setText(R.string.restore);
            switchItem.setTitle(getString(R.string.switch_to, getString(R.string.create_app_backup)));
        }

        // The task's backupSelected follows the mode, so the ok button backs up in backup mode and
        // restores in manage mode.
        worker.backupSelected = newMode;

        backupMode = newMode;
        // enable/disable listing for installed apps or backups according to current mode
        listEnv.listInstalled = newMode;
        listEnv.scanBackups = !newMode;

        // The sort stamp is reset to -1 before each mode load, as onActivityResult also does
        // before its reload.
        listEnv.sortStamp = -1;
        listEnv.startLoad();
    }

    @Override
    public final Handler.Callback getCallback() {
        return this;
    }

    /**
     * Handles the two messages this screen posts; any other code returns false so it is not
     * consumed here.
     */
    @Override
    public final boolean handleMessage(final Message msg) {
        switch (msg.what) {
            // no second click on 'Delete' within the limit
            case 196609: {
                Toast.makeText(this, R.string.delete_prompt, Toast.LENGTH_SHORT).show();
                return true;
            }
            case 196608: {
                // refresh mode check states
                RecyclerView recyclerView = (RecyclerView) findViewById(R.id.list);
                ItemAdapter listAdapter = (ItemAdapter) recyclerView.getAdapter();
                // After a full refresh the adapter is told the mode again and the summary is
                // rebuilt from the recounted modeCounts.
                if (refreshPending) {
                    listAdapter.backupMode = backupMode;
                    updateSelectedSummary();
                }

                ItemAdapter.updateHeader(modeStates, headerHolder);

                // The count label names apps in backup mode and backups in manage mode.
                headerHolder.countText.setText(getString(backupMode ? R.string.app_count : R.string.app_backup_count, Integer.valueOf(listAdapter.countSelected())));
                listAdapter.notifyDataSetChanged();

                // Cleared only here, so onLoadFinished and refreshModeState recount from the whole
                // list until this message has run.
                refreshPending = false;
                return true;
            }
        }
        return false;
    }

    /**
     * A busy state, as reported by checkBusy(false), makes every result be ignored here.
     */
    @Override
    public final void onActivityResult(final int requestCode, int resultCode, Intent data) {
        if (checkBusy(false)) {
            return;
        }

        // Result 1 from a child screen started with request 196608 means data changed: the change
        // is passed on to this screen's caller and the list is fully reloaded and recounted.
        if (requestCode == 196608) {
            if (resultCode == 1) {
                setResult(1);
                listState.sortStamp = -1;
                refreshPending = true;
                listState.startLoad();
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public final void onStorageChanged() {
        // The busy check's result is not used here.
        checkBusy(true);
    }

    @Override
    public final void onClick(final View view) {
        if (checkBusy(true)) {
            return;
        }

        // The busy check above stops any click while it reports true.
        switch (view.getId()) {
            // Tapping a row's icon clicks each enabled part box of that row, so all of its
            // changeable parts toggle as if tapped one by one.
            case R.id.icon: {
                PartsHolder holder = (PartsHolder) view.getTag();
                if (holder != null) {
                    if (holder.apkCheck.isEnabled()) {
                        holder.apkCheck.performClick();
                    }
                    if (holder.dataCheck.isEnabled()) {
                        holder.dataCheck.performClick();
                    }
                    if (holder.userCheck.isEnabled()) {
                        holder.userCheck.performClick();
                    }
                }
                break;
            }
            // The Backup button shown in manage mode sets forceBackup and then runs the same path
            // as ok.
            case R.id.backup: {
                // run the task as a backup
                BackupTask.INSTANCE.forceBackup = true;
                // fall through
            }
            case R.id.ok: {
                // check selection
                if (warnIfNoneSelected()) {
                    // forceBackup is reset when nothing is selected, so a later ok click is not
                    // turned into a backup.
                    BackupTask.INSTANCE.forceBackup = false;
                    break;
                }
                // Backup mode, or the Backup button in manage mode, shows the backup text; ok in
                // manage mode shows the restore text.
                int message = R.string.backup_in_progress;
                if (!backupMode) {
                    if (!BackupTask.INSTANCE.forceBackup) {
                        message = R.string.restore_in_progress;
                    }
                }
                // The dialog is made once and kept, and also becomes the task's logger; onDestroy
                // detaches it.
                if (progressDialog == null) {
                    progressDialog = new BackupFinishHandler(this, this);
                    BackupTask.INSTANCE.logger = progressDialog;
                }
                // show progress dialog
                progressDialog.showProgress(message);

                // start work thread
                BackupTask worker = BackupTask.INSTANCE;
                AppContext.executor.execute(worker);
                break;
            }
            case R.id.delete: {
                if (warnIfNoneSelected()) {
                    break;
                }
                // A first click only arms the deadline and the prompt; the task runs only on a
                // second click before the deadline.
                long currentTime = System.currentTimeMillis();
                // For example, a click at 1000 ms sets the deadline to
                // 1300; a second click at 1250 deletes, while one at 1400 only restarts the wait.
                if (deleteDeadline > currentTime) {
                    // on second click
                    deleteDeadline = 0;
                    // cancel the pending prompt
                    handler.removeMessages(196609);

                    if (progressDialog == null) {
                        progressDialog = new BackupFinishHandler(this, this);
                        BackupTask.INSTANCE.logger = progressDialog;
                    }
                    // show progress dialog
                    progressDialog.showProgress(R.string.delete);
                    // start work thread
                    BackupTask worker = BackupTask.INSTANCE;
                    // deleteMode is set on the shared task before it is run.
                    worker.deleteMode = true;
                    AppContext.executor.execute(worker);

                    break;
                }

                // set to trigger real action if the user clicked twice within the limit
                deleteDeadline = currentTime + 300;
                // prompt for a second click if none arrives within 300ms
                handler.sendEmptyMessageDelayed(196609, 300);
                break;
            }
            default: {
                // Maps the three part boxes to their type keys; other check boxes, and other
                // views, are ignored.
                if (view instanceof CheckBox) {
                    String type;
                    switch (view.getId()) {
                        case R.id.mode_apk:
                            type = "apk";
                            break;
                        case R.id.mode_data:
                            type = "data";
                            break;
                        case R.id.mode_user:
                            type = "user";
                            break;
                        default:
                            type = null;
                            break;
                    }
                    if (type != null) {
                        ItemAdapter listAdapter = (ItemAdapter) ((RecyclerView) findViewById(R.id.list)).getAdapter();
                        PartsHolder holder = (PartsHolder) view.getTag();
                        boolean checked = ((CheckBox) view).isChecked();
                        // A ticked box selects the part (STATUS_FOUND), an unticked one deselects
                        // it (STATUS_UNKNOWN).
                        Short state = checked ? STATUS_FOUND : STATUS_UNKNOWN;
                        int count = 0;
                        // A box with a row holder as tag changes that row; one with no tag, as in
                        // the header, changes every listed record.
                        boolean itemSpecific = holder != null;
                        if (itemSpecific) {
                            // single item
                            int index = holder.getAdapterPosition();
                            BackupRecord app = listAdapter.getRecord(index);
                            if (setItemMode(app, type, state)) {
                                count = 1;
                                // The header state for the type is recomputed over the list; with
                                // no refresh pending this only checks for an unticked item and
                                // leaves the count alone.
                                refreshModeState(type, listAdapter.records);
                            }
                            ItemAdapter.updateHeader(modeStates, headerHolder);
                        } else {
                            // whole list, count changed items
                            for (Iterator iterator = listAdapter.records.iterator(); iterator.hasNext(); ) {
                                final BackupRecord app = (BackupRecord) iterator.next();
                                if (setItemMode(app, type, state)) {
                                    ++count;
                                }
                            }
                            if (count > 0) {
                                listAdapter.notifyDataSetChanged();
                            }
                            modeStates.put(type, state);
                        }

                        // For example, with 5 apk parts ticked, unticking apk in the header when 3
                        // items change leaves 5 - 3 = 2.
                        if (count > 0) {
                            Integer modeCount = (Integer) modeCounts.get(type);
                            modeCounts.put(type, Integer.valueOf(modeCount.intValue() + (checked ? count : -count)));
                            updateSelectedSummary();
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns true, after a toast, when no type has a count above zero, which includes an empty
     * modeCounts.
     */
    public final boolean warnIfNoneSelected() {
        // check if any item is selected
        boolean selected = false;
        for (Iterator iterator = modeCounts.values().iterator(); iterator.hasNext(); ) {
            Integer count = (Integer) iterator.next();
            if (count.intValue() > 0) {
                selected = true;
            }
        }
        if (!selected) {
            Toast.makeText(this, R.string.select_at_least_one, Toast.LENGTH_SHORT).show();
        }
        return !selected;
    }

    @Override
    public final boolean onQueryTextChange(final String newText) {
        AppInfoLoader listEnv = listState;
        // A new load starts only when the text really changed and no load is running; the stored
        // filter is updated either way.
        if (newText.equals(listEnv.filterText) == false) {
            listEnv.filterText = newText;
            if (!listEnv.loading) {
                listEnv.startLoad();
            }
        }
        return true;
    }

    @Override
    public final boolean onQueryTextSubmit(final String query) {
        // Submitting does nothing more, since each edit already filters.
        return true;
    }

    /**
     * Joins the first three types as name:count with spaces, so counts 2, 0 and 1 read as the
     * three type names followed by :2, :0 and :1.
     */
    public final void updateSelectedSummary() {
        StringBuilder text = null;
        String[] allTypes = BackupRecord.BACKUP_TYPES;
        int i = 0;
        while (i < 3) {
            String type = allTypes[i];
            Integer count = (Integer) modeCounts.get(type);
            if (text == null) {
                text = new StringBuilder();
            } else {
                text.append(' ');
            }
            text.append(type);
            text.append(':');
            text.append(count.intValue());
            ++i;
        }
        headerHolder.summaryText.setText(getString(R.string.selected, text.toString()));
    }

    @Override
    public final void onLoadFinished() {
        if (refreshPending) {
            AppInfoLoader listEnv = listState;
            ArrayList applications = listEnv.displayedApps;
            // A selection handed on by the intent (pkgs with their modes and cp ids) is applied on
            // the first full load only.
            String[] pkgs = getIntent().getStringArrayExtra("pkgs");
            String[] modes = getIntent().getStringArrayExtra("modes");
            String[] cpIds = getIntent().getStringArrayExtra("cpIds");
            if (listEnv.filterText.length() == 0) {
                // prepare the per-item type maps while the list is not filtered
                for (Iterator iterator = applications.iterator(); iterator.hasNext(); ) {
                    BackupRecord application = (BackupRecord) iterator.next();
                    // Backup mode needs a pendingTypes map per record, where an empty map leaves
                    // every part selected; manage mode picks the last backup when none is set, and
                    // an empty array gives null from optJSONObject.
                    if (backupMode) {
                        if (application.pendingTypes == null) {
                            application.pendingTypes = new HashMap(3);
                        }
                    } else if (application.latestBackup == null) {
                        JSONArray backups = application.backups;
                        application.setLatestBackup(backups != null ? backups.optJSONObject(backups.length() - 1) : null);
                    }
                    // With handed packages, each listed record gets each type ticked only if its
                    // package is in pkgs and its modes entry contains that type's name; records
                    // not in pkgs have every type unticked.
                    if (pkgs != null) {
                        int index = Arrays.asList(pkgs).indexOf(application.packageName);
                        // A handed cp id that is not among the package's backups leaves it unticked.
                        boolean handed = cpIds == null;
                        for (int k = 0; cpIds != null && index >= 0 && application.backups != null && k < application.backups.length(); k++) {
                            if (cpIds[index].equals(application.backups.optJSONObject(k).optString("backupTime")))
                                handed = application.setLatestBackup(application.backups.optJSONObject(k));
                        }
                        for (String type : BackupRecord.BACKUP_TYPES)
                            setItemMode(application, type, handed && index >= 0 && modes[index].contains(type) ? STATUS_FOUND : STATUS_UNKNOWN);
                    }
                }
                // Removed only after an unfiltered pass, so a filtered first load keeps the handed
                // selection for a later full one.
                getIntent().removeExtra("pkgs");
            }
            String[] allTypes = BackupRecord.BACKUP_TYPES;
            int i = 0;
            while (i < 3) {
                String type = allTypes[i];
                refreshModeState(type, applications);
                ++i;
            }
        }
        handler.sendEmptyMessage(196608);
    }

    /**
     * On a full refresh, the count starts at the list size and drops once for each item whose
     * state is not FOUND; for example FOUND, MISSING, UNKNOWN in 3 items gives 1 with the header
     * unticked. Otherwise the count is left as is and the loop stops at the first unticked item,
     * since only the header state is needed.
     */
    public final void refreshModeState(String type, List applications) {
        // set when some item has the type unselected
        boolean hasMissing = false;
        // a full refresh recounts the selection from the whole list
        int count = refreshPending ? applications.size() : ((Integer) modeCounts.get(type)).intValue();
        for (Iterator iterator = applications.iterator(); iterator.hasNext(); ) {
            BackupRecord application = (BackupRecord) iterator.next();
            // A null entry means FOUND, the default left by setItemMode.
            HashMap modeMap = backupMode ? application.pendingTypes : application.foundTypes;
            Short state = (Short) modeMap.get(type);
            if (state == null) {
                state = STATUS_FOUND;
            }
            if (state == STATUS_UNKNOWN) {
                hasMissing = true;
                if (!refreshPending) {
                    break;
                }
                --count;
            } else if (refreshPending && state != STATUS_FOUND) {
                --count;
            }
        }

        if (refreshPending) {
            // nothing selected also shows the type as not fully selected
            if (hasMissing || count < 1) {
                hasMissing = true;
            }
            modeCounts.put(type, Integer.valueOf(count));
        }

        modeStates.put(type, hasMissing ? STATUS_UNKNOWN : STATUS_FOUND);
    }

    /**
     * Returns true only when the stored state changed. Parts marked STATUS_MISSING stay locked.
     * For example, a null entry set to UNKNOWN stores UNKNOWN and returns true, and setting
     * UNKNOWN again returns false.
     */
    public final boolean setItemMode(final BackupRecord app, final String backupType, final Short newState) {
        // The same map choice as refreshModeState, so counts and header agree with the ticks.
        final HashMap modeMap = backupMode ? app.pendingTypes : app.foundTypes;
        // missing types cannot be changed
        final Short oldState = (Short) modeMap.get(backupType);
        final Short currentState = oldState == null ? STATUS_FOUND : oldState;
        if (currentState == STATUS_MISSING) {
            return false;
        }

        final boolean changed = currentState != newState;
        if (changed) {
            // the default state is stored as null
            if (newState == STATUS_FOUND) {
                modeMap.put(backupType, null);
            } else {
                modeMap.put(backupType, newState);
            }
        }

        return changed;
    }

    @Override
    public final void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A handed-on selection is for the user AppSelectActivity listed.
        AppContext.userId = getIntent().getIntExtra("userId", AppContext.userId);
        setContentView(R.layout.activity_app_backup_restore);
    }

    @Override
    public final void onDestroy() {
        // The loader and task are static and outlive this activity, so the displayed list is
        // cleared and the task's logger, targets and the load listener are detached here.
        super.onDestroy();

        // release shared state
        listState.displayedApps.clear();
        final BackupTask worker = BackupTask.INSTANCE;
        worker.logger = null;
        worker.targets = null;
        listState.loadListener = null;
    }
}
