/*
 * This activity either creates a new group chat or manages an existing one. A missing or empty
 * stream key means a new group, and in that mode mEventStream stays null, which nearly every
 * method checks. One list, mItems, holds the rows the RecyclerView shows through
 * ParticipantAdapter: a name or description row, a member count row, one row per participant, and
 * for existing groups a leave or delete row. Edits in new-group mode only change mItems and
 * mParticipantList until Done sends everything to createGroupChat. For an existing group each
 * change goes through an Instance.GroupManagement call, and its callback hides the shared progress
 * dialog and rebuilds the rows from the stream.
 */
package cz.dorvezo.softphone.message;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.signature.ObjectKey;
import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.contact.Contact;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.imageloader.ImageLoader;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.event.EventStream;
import cz.dorvezo.libsoftphone.event.StreamParty;
import cz.dorvezo.libsoftphone.event.history.ChangedEvents;
import cz.dorvezo.libsoftphone.event.history.ChangedStreams;
import cz.dorvezo.libsoftphone.messaging.GroupChatAvatar;
import cz.dorvezo.libsoftphone.messaging.GroupChatMetadata;
import cz.dorvezo.libsoftphone.messaging.GroupChatProperties;
import cz.dorvezo.libsoftphone.support.Listeners;
import cz.dorvezo.softphone.app.AvatarManipActivity;
import cz.dorvezo.softphone.contact.ContactPickerActivity;
import cz.dorvezo.softphone.graphics.drawable.DrawableUtil;
import cz.dorvezo.softphone.message.data.Participant;
import cz.dorvezo.softphone.util.MediaUtils;
import cz.dorvezo.softphone.util.Utils;
import cz.dorvezo.theme.Theme;
import cz.dorvezo.util.ViewUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class CreateManageGroupChatActivity extends AvatarManipActivity implements Listeners.OnEventsChanged {

    /**
     * Extra that finishActivity puts into the result intent, set to true, when the user leaves or
     * deletes the group.
     */
    public static final String EXTRA_LEAVE_GROUP = "extra_stream_key";

    /**
     * Intent extra holding the key of an existing group stream, read in onCreate; absent or empty
     * switches the screen to new-group mode.
     */
    public static final String EXTRA_STREAM_KEY = "extra_stream_key";

    /**
     * Context menu item id for removing a member; onContextItemSelected switches on it.
     */
    private final int GROUP_MEMBER_DELETE = 0;

    /**
     * Context menu item id that flips the selected member's admin right.
     */
    private final int GROUP_MEMBER_TOGGLE_ADMIN = 1;

    /**
     * Request codes that tell onActivityResult whether a result came from the contact picker or
     * from one of the two AddEditGroupInfoActivity editors.
     */
    public static final int REQUEST_CODE_ADD_PARTICIPANTS = 1001;

    public static final int REQUEST_CODE_EDIT_GROUP_NAME = 1002;

    public static final int REQUEST_CODE_EDIT_GROUP_DESCRIPTION = 1003;

    private ImageView mGroupChatPhotoView;

    private FloatingActionButton mAddButton;

    private Toolbar mToolbar;

    private RecyclerView mParticipantsListView;

    private ParticipantAdapter mParticipantAdapter;

    private CollapsingToolbarLayout mCollapsingToolbarLayout;

    /**
     * Empty or null while creating a new group; onCreate and onCreateOptionsMenu both test it this
     * way.
     */
    private String mStreamKey;

    /**
     * Null in new-group mode; the create-versus-manage branches below key off this field.
     */
    private EventStream mEventStream;

    /**
     * Rows backing the adapter, always rebuilt in the same order, so index 0 is the name or
     * description row and index 1, when present, is the member count row.
     */
    private List<GroupItem> mItems;

    private ImageLoader mImageLoader;

    /**
     * Top margin in pixels, read once in onCreate, that adjustViews applies to the count and
     * leave/delete cards.
     */
    private int mCardViewMarginTop;

    /**
     * Selections returned by the contact picker and handed back to it on the next pick; in
     * new-group mode a participant row's position indexes into this list.
     */
    private ArrayList<Participant> mParticipantList;

    /**
     * Single indeterminate dialog that is shown before each asynchronous group call and hidden in
     * its callback.
     */
    private ProgressDialog mProgressDialog;

    /**
     * JPEG written from the picked avatar just before a create or update call; deleted once that
     * call succeeds.
     */
    private File mNewPhotoPath;

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.cancel();
        }
    }

    @Override
    protected void onCreate(@Nullable final Bundle savedInstanceState) {
        // Views are looked up, the adapter attached and the mode decided from the stream key
        // before any rows are built, because the row builders need the adapter and mEventStream.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.create_group_chat);
        mStreamKey = getIntent().getStringExtra(EXTRA_STREAM_KEY);
        mToolbar = findViewById(R.id.toolbar);
        mCollapsingToolbarLayout = findViewById(R.id.collapsing_toolbar);
        mParticipantsListView = findViewById(R.id.participant_list);
        mGroupChatPhotoView = findViewById(R.id.group_chat_photo);
        mAddButton = findViewById(R.id.add_button);
        // Created once and reused for every later server call instead of creating a dialog per
        // call.
        mProgressDialog = new ProgressDialog(this);
        mProgressDialog.setMessage(getString(R.string.please_wait));
        mProgressDialog.setIndeterminate(true);

        LinearLayoutManager layoutManager = new LinearLayoutManager(getApplicationContext());
        mParticipantsListView.setLayoutManager(layoutManager);
        mParticipantAdapter = new ParticipantAdapter();
        mParticipantsListView.setAdapter(mParticipantAdapter);

        // Margin is read once here so binding each row does not resolve the dimension again.
        mCardViewMarginTop = AndroidUtil.getDimension(R.dimen.group_card_view_margin_top);

        boolean isNewGroup = TextUtils.isEmpty(mStreamKey);
        final Integer toolbarColor = Theme.getColor("@toolbar_background_color");
        mImageLoader = new ImageLoader(Glide.with(this));
        mCollapsingToolbarLayout.setContentScrimColor(toolbarColor);
        mCollapsingToolbarLayout.setBackgroundColor(toolbarColor);
        mGroupChatPhotoView.setBackgroundColor(toolbarColor);

        // An existing group whose stream cannot be loaded closes the screen at once; the return
        // stops the code below from reading the null mEventStream for the title and photo.
        if (!isNewGroup) {
            mEventStream = EventStream.load(mStreamKey);
            if (mEventStream != null) {
                updateParticipantsList();
                updateListView();
            } else {
                finish();
                return;
            }
        } else {
            // A new group starts with only the editable name row; the count and participant rows
            // appear after the first pick.
            clearItemList();
            mItems.add(new GroupItem(null, null, GroupItem.GROUP_NAME));
            updateListView();
        }

        String title = isNewGroup ? getString(R.string.new_group) : MessageUtil.getChatName(mEventStream);
        mCollapsingToolbarLayout.setTitle(title);
        // isAdmin returns true while mEventStream is null, so the add button is always shown while
        // creating a new group.
        if (isAdmin()) {
            mAddButton.show();
        } else {
            mAddButton.hide();
        }

        if (!isNewGroup) {
            setGroupPhoto();
        }

        // isIamMemberOfGroup is false while mEventStream is null, so a tap on the photo opens the
        // avatar flow only for members of an existing group.
        mGroupChatPhotoView.setOnClickListener(v -> {
            if (isIamMemberOfGroup()) {
                createAvatarPhoto();
            }
        });

        setSupportActionBar(mToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public boolean onCreateOptionsMenu(@NonNull Menu menu) {
        getMenuInflater().inflate(R.menu.new_group_chat_menu, menu);
        boolean isNewGroup = TextUtils.isEmpty(mStreamKey);
        menu.findItem(R.id.action_done).setVisible(isNewGroup);
        menu.findItem(R.id.action_add).setVisible(!isNewGroup && isAdmin());
        menu.findItem(R.id.action_edit).setVisible(!isNewGroup && isIamMemberOfGroup());
        ViewUtil.API.applyFontToMenu(menu, false);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull final MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == android.R.id.home) {
            finish();
        } else if (itemId == R.id.action_done) {
            // The check on attached child views makes sure the name row exists as a view before
            // its typed text is read.
            if (mParticipantsListView.getChildCount() >= 1) {
                String groupName = getTypedGroupName();
                // Size 1 means only the name row exists, so no participant has been picked; after
                // a pick the list holds at least the name row and the count row.
                if (mItems == null || mItems.size() <= 1) {
                    Toast.makeText(this, R.string.group_please_add_participants, Toast.LENGTH_LONG).show();
                } else {
                    mProgressDialog.show();
                    // The picked bitmap is written to disk first so getAvatarPath can return it;
                    // with no stream, that new file is the only possible avatar.
                    mNewPhotoPath = saveNewPhotoIfAny();
                    File photoPath = getAvatarPath();
                    String accountID = Instance.Registration.getDefaultAccountId();
                    GroupChatProperties props = new GroupChatProperties();
                    updateAvatarProperties(props, photoPath);
                    ArrayList<StreamParty> validParticipantList = new ArrayList<>();
                    // Only participant rows become members; the name and count rows are skipped.
                    for (GroupItem groupItem : mItems) {
                        if (groupItem.getViewType() == GroupItem.PARTICIPANT) {
                            validParticipantList.add(groupItem.getStreamParty());
                        }
                    }

                    props.name = groupName;
                    GroupChatMetadata metadata = new GroupChatMetadata();
                    metadata.members = validParticipantList;
                    metadata.properties = props;

                    // The result comes back asynchronously and onCreateGroupChatResult hides the
                    // dialog.
                    Instance.GroupManagement.createGroupChat(accountID, metadata, (success, streamKey) ->
                            onCreateGroupChatResult(success, streamKey));
                }
            }
        } else if (itemId == R.id.action_edit) {
            // Opens the name editor with the current name; the result is handled under
            // REQUEST_CODE_EDIT_GROUP_NAME.
            startEditInfoActivity(mEventStream.getAttribute("name"), R.string.group_name_header, 0, REQUEST_CODE_EDIT_GROUP_NAME);
        } else if (itemId == R.id.action_add) {
            // Null is passed because onAddParticipantsClicked never uses its view argument.
            onAddParticipantsClicked(null);
        } else {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The adapter position of the row was stored as the menu group id in onCreateContextMenu,
        // and it is read back here.
        int position = item.getGroupId();
        switch (item.getItemId()) {
            case GROUP_MEMBER_DELETE:
                // New-group mode: removal is local only. Deleting participant position 1 out of 0,
                // 1, 2 removes mParticipantList[1] and shifts the row holding 2 down to 1, so the
                // positions keep matching list indexes.
                if (mEventStream == null) {
                    GroupItem deletedItem = mItems.remove(position);
                    mParticipantList.remove(deletedItem.getParticipantPosition());
                    for (GroupItem groupItem : mItems) {
                        if (groupItem.getViewType() == GroupItem.PARTICIPANT && groupItem.getParticipantPosition() > deletedItem.getParticipantPosition()) {
                            groupItem.setParticipantPosition(groupItem.getParticipantPosition() - 1);
                        }
                    }
                    // More than two rows means at least one participant remains after the name and
                    // count rows, so the count is recalculated. Example: name, count, A; deleting
                    // A leaves size 2, so the count row at index 1 is removed and only the name
                    // row is left.
                    if (mItems.size() > 2) {
                        int newMemberCount = 0;
                        for (GroupItem groupItem : mItems) {
                            if (groupItem.getViewType() == GroupItem.PARTICIPANT) {
                                newMemberCount++;
                            }
                        }
                        mItems.get(1).setViewText(AndroidUtil.getString(R.string.participants_count, newMemberCount));
                    } else {
                        mItems.remove(1);
                    }
                    mParticipantAdapter.notifyDataSetChanged();
                } else {
                    // Existing group: the row's participant position is the stream party index;
                    // the server removes that member and the callback rebuilds the rows.
                    removeMember(mItems.get(position).getParticipantPosition(), false);
                }
                return true;
            case GROUP_MEMBER_TOGGLE_ADMIN:
                // The same StreamParty object shown in the row is changed and sent to the server.
                StreamParty streamParty = mItems.get(position).getStreamParty();
                toggleAdminRights(streamParty);
                return true;
        }
        return super.onContextItemSelected(item);
    }

    @Override
    public void onEventsChanged(@NonNull final ChangedEvents changedEvents, @NonNull final ChangedStreams changedStreams) {
        // Only a change that includes this group's stream key triggers a refresh of the title,
        // photo and rows; other streams are ignored.
        if (isGroupStreamChanged(changedStreams)) {
            mCollapsingToolbarLayout.setTitle(mEventStream.getAttribute("name"));
            setGroupPhoto();
            mItems.get(0).setViewText(getGroupDescription());
            updateParticipantsList();
            updateListView();
        }
    }

    public void onAddParticipantsClicked(View view) {
        // The current selection goes to the picker, and the list it returns replaces
        // mParticipantList as a whole in onActivityResult.
        final Intent intent = new Intent(this, ContactPickerActivity.class);
        intent.putExtra(Intent.EXTRA_TITLE, getString(R.string.group_add_participants));
        intent.putExtra("extra_add_participants", true);
        intent.putParcelableArrayListExtra("extra_participant_list", mParticipantList);
        startActivityForResult(intent, REQUEST_CODE_ADD_PARTICIPANTS);
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, @Nullable final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == RESULT_OK) {
            if (requestCode == REQUEST_CODE_ADD_PARTICIPANTS) {
                String domain = Instance.Registration.getDefaultAccountId();
                mParticipantList = new ArrayList<>();
                // Each pick replaces the whole selection, which is why the new-group branch below
                // rebuilds every row from scratch.
                mParticipantList.addAll(data.<Participant>getParcelableArrayListExtra("extra_participant_list"));
                if (mEventStream == null) {
                    // this is for new stream, we add participants to the local list to show them in cardview
                    clearItemList();
                    // This branch runs only while mEventStream is null, so the view type is always
                    // GROUP_NAME here.
                    int viewType = (mEventStream == null) ? GroupItem.GROUP_NAME : GroupItem.GROUP_DESC;

                    String groupName = getTypedGroupName();
                    // If the typed name equals the new-group placeholder text, the name row starts
                    // empty; otherwise the typed name is carried over into the rebuilt row.
                    mItems.add(new GroupItem(null, getString(R.string.new_group).equals(groupName) ? null : groupName, viewType));
                    mItems.add(new GroupItem(null, AndroidUtil.getString(R.string.participants_count, mParticipantList.size()), GroupItem.MEMBER_COUNT));
                    for (int i = 0; i < mParticipantList.size(); i++) {
                        Participant participant = mParticipantList.get(i);
                        // A contact with a negative number position gets no row, but each row
                        // still stores i, its index in mParticipantList, so deletion can find the
                        // matching entry.
                        if (participant.getNumberPosition() >= 0) {
                            StreamParty streamParty = getStreamParty(participant.getContact(), participant.getNumberPosition(), domain);
                            GroupItem item = new GroupItem(streamParty, null, GroupItem.PARTICIPANT);
                            item.setParticipantPosition(i);
                            mItems.add(item);
                        }
                    }
                    updateListView();
                } else {
                    // Existing group: the picked contacts are turned into stream parties and sent
                    // to the server in a single addMembers call.
                    if (mParticipantList.size() > 0) {
                        mProgressDialog.show();
                        StreamParty[] streamPartyList = new StreamParty[mParticipantList.size()];
                        for (int i = 0; i < mParticipantList.size(); i++) {
                            Participant participant = mParticipantList.get(i);
                            if (participant.getNumberPosition() >= 0) {
                                StreamParty streamParty = getStreamParty(participant.getContact(), participant.getNumberPosition(), domain);
                                streamPartyList[i] = streamParty;
                            }
                        }

                        // On success the rows are rebuilt from mEventStream, so the display
                        // follows the server's view of the members and not the picker's list.
                        Instance.GroupManagement.addMembers(domain, mEventStream, streamPartyList, success -> {
                            mProgressDialog.hide();
                            if (success) {
                                updateParticipantsList();
                                updateListView();
                            }
                        });
                    }
                }
            } else if (requestCode == REQUEST_CODE_EDIT_GROUP_NAME) {
                // An empty result is ignored, so the editor cannot clear the name.
                if (data == null || TextUtils.isEmpty(data.getStringExtra("extra_info"))) {
                    return;
                }
                // The description is sent again unchanged because updateGroupProperties always
                // sends name, description and avatar together.
                updateGroupProperties(data.getStringExtra("extra_info"), mEventStream.getAttribute("description"));
            } else if (requestCode == REQUEST_CODE_EDIT_GROUP_DESCRIPTION) {
                // An empty result is ignored here too, so the description cannot be cleared
                // through the editor.
                if (data == null || TextUtils.isEmpty(data.getStringExtra("extra_info"))) {
                    return;
                }
                updateGroupProperties(mEventStream.getAttribute("name"), data.getStringExtra("extra_info"));
            }
        }
    }

    /**
     * Returns null when no row views are attached, an empty string when the name row has no text,
     * and otherwise the text that the name row's TextWatcher stored.
     */
    private String getTypedGroupName() {
        String groupName = null;
        if (mParticipantsListView.getChildCount() > 0) {
            for (GroupItem item : mItems) {
                if (item.getViewType() == GroupItem.GROUP_NAME) {
                    groupName = item.getViewText() != null ? item.getViewText() : "";
                }
            }
        }
        return groupName;
    }

    /**
     * Rebuilds rows from the stream: description, count, one row per stream party with its stream
     * index as participant position (removeMember uses it), then a leave row if the user is a
     * member, otherwise a delete row.
     */
    private void updateParticipantsList() {
        clearItemList();
        int participantCount = mEventStream.getStreamPartyCount();
        mItems.add(new GroupItem(null, getGroupDescription(), GroupItem.GROUP_DESC));
        mItems.add(new GroupItem(null, AndroidUtil.getString(R.string.participants_count, participantCount), GroupItem.MEMBER_COUNT));
        for (int i = 0; i < participantCount; i++) {
            StreamParty streamParty = mEventStream.getStreamParty(i);
            GroupItem item = new GroupItem(streamParty, null, GroupItem.PARTICIPANT);
            item.setParticipantPosition(i);
            mItems.add(item);
        }

        int isIamMemberIndex = getMyStreamPartyIndex();
        mItems.add(new GroupItem(null, null, isIamMemberIndex >= 0 ? GroupItem.LEAVE_GROUP : GroupItem.DELETE_GROUP));
    }

    /**
     * Creates the list on first use and clears it after that, so the adapter and the other methods
     * keep the same list instance.
     */
    private void clearItemList() {
        if (mItems == null) {
            mItems = new ArrayList<>();
        } else {
            mItems.clear();
        }
    }

    /**
     * Hides the RecyclerView when there are no rows, then rebinds every row, because callers
     * replace the rows wholesale.
     */
    private void updateListView() {
        int itemCount = mItems.size();
        mParticipantsListView.setVisibility(itemCount > 0 ? View.VISIBLE : View.GONE);
        mParticipantAdapter.notifyDataSetChanged();
    }

    /**
     * Writes the avatar bitmap from the avatar flow as a JPEG at quality 95 into the app's group
     * photo folder; the hex timestamp gives each save its own file name. Returns null when no
     * photo was picked.
     */
    private File saveNewPhotoIfAny() {
        File imageFile = null;
        if (mPhoto != null) {
            File teamsFolder = new File(AndroidUtil.getContext().getFilesDir().getAbsolutePath(), AndroidUtil.getString(R.string.file_group_photos));
            imageFile = new File(teamsFolder, getString(R.string.captured_image_name, Long.toHexString(System.currentTimeMillis())));
            //noinspection ResultOfMethodCallIgnored
            teamsFolder.mkdirs();
            try (FileOutputStream fos = new FileOutputStream(imageFile)) {
                mPhoto.compress(Bitmap.CompressFormat.JPEG,
                        95, fos);
            } catch (IOException e) {
            }
        }

        return imageFile;
    }

    /**
     * Removes the temporary JPEG after a successful create or update and clears the field, so
     * getAvatarPath falls back to the stream's own avatar path.
     */
    private void deletePhotoPath() {
        if (mNewPhotoPath != null && mNewPhotoPath.exists()) {
            //noinspection ResultOfMethodCallIgnored
            mNewPhotoPath.delete();
        }
        mNewPhotoPath = null;
    }

    /**
     * A newly saved photo wins. Otherwise the existing stream avatar path is used if it is
     * non-empty. Without a new photo or a stream avatar the result is null.
     */
    private File getAvatarPath() {
        String path = mEventStream != null ? mEventStream.getAvatarPath() : null;
        return mNewPhotoPath == null && !TextUtils.isEmpty(path) ? new File(path) : mNewPhotoPath;
    }

    /**
     * Fills the avatar path, MIME type and checksum from the file; with a null file props.avatar
     * is not touched.
     */
    private void updateAvatarProperties(GroupChatProperties props, File photoPath) {
        if (photoPath != null) {
            GroupChatAvatar avatar = new GroupChatAvatar();
            avatar.path = photoPath.getAbsolutePath();
            avatar.contentType = MediaUtils.getMimeType(photoPath);
            avatar.checksum = Utils.getAvatarChecksum(photoPath.getAbsolutePath());
            props.avatar = avatar;
        }
    }

    /**
     * Saves any picked photo, then sends name, description and avatar in one update. On success
     * the temporary file is deleted, and the title and description row are refreshed from the
     * stream attributes.
     */
    private void updateGroupProperties(String groupName, String groupDescription) {
        mProgressDialog.show();
        mNewPhotoPath = saveNewPhotoIfAny();
        File photoPath = getAvatarPath();
        String domain = Instance.Registration.getDefaultAccountId();
        GroupChatProperties props = new GroupChatProperties();
        updateAvatarProperties(props, photoPath);
        props.name = groupName;
        props.description = groupDescription;

        Instance.GroupManagement.updateGroupChat(domain, mEventStream, props, success -> {
            mProgressDialog.hide();
            if (success) {
                deletePhotoPath();
                mCollapsingToolbarLayout.setTitle(mEventStream.getAttribute("name"));
                mItems.get(0).setViewText(getGroupDescription());
                mParticipantAdapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * Falls back to the add-description prompt when there is no stream or its description is
     * empty, so the row always has text to show.
     */
    private String getGroupDescription() {
        return mEventStream != null && !TextUtils.isEmpty(mEventStream.getAttribute("description"))
                ? mEventStream.getAttribute("description") : getString(R.string.group_add_desc);
    }

    @Override
    protected void onCreateAvatarSuccess() {
        if (mPhoto != null && !mPhoto.isRecycled()) {
            mGroupChatPhotoView.setImageBitmap(mPhoto);
            if (mEventStream != null) {
                updateGroupProperties(mEventStream.getAttribute("name"),
                        mEventStream.getAttribute("description"));
            }
        }
    }

    @Override
    protected void onCreateAvatarCancelled() {

    }

    /**
     * On success the new chat opens by its stream key and this screen finishes, so Back does not
     * return to the creation form.
     */
    private void onCreateGroupChatResult(boolean success, String streamKey) {
        mProgressDialog.hide();
        if (success) {
            deletePhotoPath();
            Intent intent = new Intent(this, MessageDetailActivity.class);
            intent.putExtra("streamKey", streamKey);
            startActivity(intent);
            finish();
        } else {
            Toast.makeText(this, R.string.unable_to_create_group, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only members can open the editor. infoType is 0 for the name and 1 for the description, as
     * the callers pass it. The label resource id is sent as a string.
     */
    private void startEditInfoActivity(String inputText, int label, int infoType, int requestCode) {
        if (isIamMemberOfGroup()) {
            Intent intent = new Intent(this, AddEditGroupInfoActivity.class);
            intent.putExtra("extra_info_type", infoType);
            intent.putExtra("extra_info", inputText);
            intent.putExtra("LABEL", String.valueOf(label));
            startActivityForResult(intent, requestCode);
        }
    }

    /**
     * Returns RESULT_OK with the leave flag so the calling screen can tell that the user left or
     * deleted the group.
     */
    private void finishActivity() {
        Intent intent = new Intent();
        intent.putExtra(EXTRA_LEAVE_GROUP, true);
        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * One layout serves every row type; getItemViewType is not overridden, so any holder may be
     * rebound to any row type and adjustViews resets it each time.
     */
    public class ParticipantAdapter extends RecyclerView.Adapter<ParticipantAdapter.ViewHolder> {

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View itemView = getLayoutInflater().inflate(R.layout.participants_view, parent, false);
            return new ViewHolder(itemView);
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            // The row's own type, not the adapter's view type, decides which setup method runs.
            GroupItem item = mItems.get(position);
            int viewType = item.getViewType();
            holder.adjustViews(viewType);
            switch (viewType) {
                case GroupItem.GROUP_NAME:
                    holder.setUpGroupNameView(item);
                    break;

                case GroupItem.GROUP_DESC:
                    holder.setUpDescriptionView(item);
                    break;

                case GroupItem.MEMBER_COUNT:
                    holder.setUpCountView(item);
                    break;

                case GroupItem.PARTICIPANT:
                    holder.setUpParticipantView(item);
                    break;

                case GroupItem.LEAVE_GROUP:
                case GroupItem.DELETE_GROUP:
                    holder.setUpLeaveView(item);
                    break;
            }
        }

        @Override
        public int getItemCount() {
            return mItems.size();
        }

        /**
         * Holds every sub-view of the shared layout and registers itself as the item's context
         * menu listener.
         */
        class ViewHolder extends RecyclerView.ViewHolder implements View.OnCreateContextMenuListener {

            private ImageView mIconView;

            private TextView mNameView;

            private TextView mNumberView;

            private TextView mAdminView;

            private TextView mCountView;

            private TextView mDescriptionView;

            private EditText mGroupNameView;

            private TextView mLeaveGroupView;

            private CardView mCardView;

            private View mGroupNameContainer;

            private View mParticipantView;


            public ViewHolder(@NonNull final View itemView) {
                super(itemView);
                mIconView = itemView.findViewById(R.id.icon_view);
                mNameView = itemView.findViewById(R.id.name_view);
                mNumberView = itemView.findViewById(R.id.number_view);
                mAdminView = itemView.findViewById(R.id.admin_view);
                mCountView = itemView.findViewById(R.id.participant_count);
                mDescriptionView = itemView.findViewById(R.id.group_desc);
                mGroupNameView = itemView.findViewById(R.id.group_name);
                mLeaveGroupView = itemView.findViewById(R.id.leave_group);
                mCardView = itemView.findViewById(R.id.card_view);
                mGroupNameContainer = itemView.findViewById(R.id.name_container);
                mParticipantView = itemView.findViewById(R.id.participant_view);

                itemView.setOnCreateContextMenuListener(this);
            }

            /**
             * Because holders are reused across row types, every section's visibility is reset on
             * each bind. Count, leave and delete cards get the top margin and the others get 0,
             * which separates the name/description card from the count card and sets the
             * leave/delete card apart.
             */
            private void adjustViews(int viewType) {
                mGroupNameContainer.setVisibility(viewType == GroupItem.GROUP_NAME ? View.VISIBLE : View.GONE);
                mParticipantView.setVisibility(viewType == GroupItem.PARTICIPANT ? View.VISIBLE : View.GONE);
                mCountView.setVisibility(viewType == GroupItem.MEMBER_COUNT ? View.VISIBLE : View.GONE);
                mDescriptionView.setVisibility(viewType == GroupItem.GROUP_DESC ? View.VISIBLE : View.GONE);
                mLeaveGroupView.setVisibility((viewType == GroupItem.LEAVE_GROUP || viewType == GroupItem.DELETE_GROUP) ? View.VISIBLE : View.GONE);

                int marginTop = viewType == GroupItem.LEAVE_GROUP || viewType == GroupItem.MEMBER_COUNT || viewType == GroupItem.DELETE_GROUP ? mCardViewMarginTop : 0;
                RecyclerView.LayoutParams params = ((RecyclerView.LayoutParams) mCardView.getLayoutParams());
                params.topMargin = marginTop;
                mCardView.setLayoutParams(params);


            }

            public void setUpLeaveView(GroupItem item) {
                // The same row says leave for members and delete otherwise, matching the type
                // chosen in updateParticipantsList.
                int id = item.getViewType() == GroupItem.LEAVE_GROUP ? R.string.leave_group : R.string.del_group;
                mLeaveGroupView.setText(id);
                mLeaveGroupView.setOnClickListener(v -> onLeaveGroupClicked(v));
            }

            public void setUpCountView(GroupItem item) {
                mCountView.setText(item.getViewText());
                // The count text uses the toolbar color, the same themed color used for the header
                // background.
                Integer color = Theme.getColor("@toolbar_background_color");
                mCountView.setTextColor(color);
            }

            public void setUpDescriptionView(GroupItem item) {
                // Non-members see a red notice instead of the description. The click still goes to
                // startEditInfoActivity, which does nothing for non-members.
                boolean isIamMember = isIamMemberOfGroup();
                mDescriptionView.setText(isIamMember ? item.getViewText() : getString(R.string.not_a_participant_in_group));
                int color = isIamMember ? Color.BLACK : Color.RED;
                mDescriptionView.setTextColor(color);
                mDescriptionView.setOnClickListener(v -> startEditInfoActivity(mEventStream.getAttribute("description"), R.string.group_desc_header, 1, REQUEST_CODE_EDIT_GROUP_DESCRIPTION));
            }

            public void setUpGroupNameView(GroupItem item) {
                String groupName = item.getViewText();
                mGroupNameView.setText(item.getViewText());
                // Puts the cursor at the end of any existing name.
                if (!TextUtils.isEmpty(groupName)) {
                    mGroupNameView.setSelection(groupName.length());
                }
                mGroupNameView.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                    }

                    @Override
                    public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {
                        // The typed text is written back into the row so getTypedGroupName can
                        // read it without the view, and the title shows the new-group placeholder
                        // while the text is empty.
                        item.setViewText(s.toString());
                        mCollapsingToolbarLayout.setTitle(TextUtils.isEmpty(s) ? getString(R.string.new_group) : s);
                    }

                    @Override
                    public void afterTextChanged(final Editable s) {
                    }
                });
            }

            public void setUpParticipantView(GroupItem item) {
                StreamParty streamParty = item.getStreamParty();
                // A non-empty "isMe" attribute marks the local user, who is shown as "you" instead
                // of by contact name.
                boolean isIam = !TextUtils.isEmpty(streamParty.getAttribute("isMe"));
                Contact contact = Contact.create(streamParty.contactId, streamParty.displayName, streamParty.genericUri);
                mNameView.setText(isIam ? getString(R.string.group_you) : contact.getDisplayName());
                mNumberView.setText(streamParty.getCurrentTransportUri());
                // The tag records which contact this holder shows; the avatar callback compares it
                // so a late bitmap meant for an earlier contact is dropped after the holder is
                // recycled.
                mIconView.setTag(contact);
                mImageLoader.loadContactAvatar(contact.getContactId(), false, bitmap -> {
                    if (mIconView.getTag() != contact) return;
                    if (bitmap != null) {
                        mIconView.setImageBitmap(bitmap);
                    } else {
                        Drawable defaultAvatar = DrawableUtil.getDefaultAvatarForContact(contact);
                        mIconView.setImageDrawable(defaultAvatar);
                    }
                });

                // The admin badge shows only for members that MessageUtil reports as group admins.
                mAdminView.setVisibility(MessageUtil.isAdminOfGroup(streamParty) ? View.VISIBLE : View.GONE);
            }

            @Override
            public void onCreateContextMenu(final ContextMenu menu, final View v, final ContextMenu.ContextMenuInfo menuInfo) {
                // Only admins get a menu (always the case in new-group mode). The size check
                // covers a position that no longer exists in mItems.
                int position = getAdapterPosition();
                if (isAdmin() && position < mItems.size()) {
                    GroupItem item = mItems.get(position);
                    StreamParty streamParty = item.getStreamParty();
                    boolean isParticipant = (item.getViewType() == GroupItem.PARTICIPANT);

                    // Any participant can be removed in new-group mode; in an existing group every
                    // participant except the local user can be removed.
                    if ((mEventStream == null && isParticipant) || (isParticipant && TextUtils.isEmpty(streamParty.getAttribute("isMe")))) {
                        // The row position is stored as the menu group id so onContextItemSelected
                        // can find the row again.
                        menu.add(position, GROUP_MEMBER_DELETE, 0, getString(R.string.remove_member, streamParty.displayName));
                        menu.getItem(0).setOnMenuItemClickListener(mOnMenuItemClickListener);
                        menu.add(position, GROUP_MEMBER_TOGGLE_ADMIN, 0, getString(MessageUtil.isAdminOfGroup(streamParty) ? R.string.group_dismiss_member_as_admin : R.string.group_make_member_admin));
                        menu.getItem(0).setOnMenuItemClickListener(mOnMenuItemClickListener);
                    }
                }
            }
        }
    }

    private void toggleAdminRights(StreamParty streamParty) {
        // Flips the admin bit and stores it on the local StreamParty before the server call; only
        // this one member is sent. On success the rows are rebound so the admin badge updates.
        mProgressDialog.show();
        StreamParty.Rights rights = streamParty.getRights();
        StreamParty.Rights newRights = rights.setAdmin(!rights.isAdmin());
        streamParty.setRights(newRights);

        String domain = Instance.Registration.getDefaultAccountId();
        Instance.GroupManagement.updateMembers(domain, mEventStream, new StreamParty[]{streamParty}, success -> {
            mProgressDialog.hide();
            if (!success) {
                Toast.makeText(this, R.string.unable_to_update_member_rights, Toast.LENGTH_LONG).show();
            } else {
                updateListView();
            }
        });
    }

    private void removeMember(int position, boolean leaveGroup) {
        // position is the member's stream party index. When leaveGroup is true a successful call
        // closes the screen with the leave result; otherwise the rows are rebuilt from the updated
        // stream.
        mProgressDialog.show();
        String domain = Instance.Registration.getDefaultAccountId();
        Instance.GroupManagement.removeMembers(domain, mEventStream, new int[]{position}, success -> {
            mProgressDialog.hide();
            if (success) {
                if (leaveGroup) {
                    finishActivity();
                } else {
                    updateParticipantsList();
                    updateListView();
                }
            }
        });
    }

    private boolean isIamMemberOfGroup() {
        // True only when a stream is loaded and contains a party flagged "isMe".
        return getMyStreamPartyIndex() >= 0;
    }

    private int getMyStreamPartyIndex() {
        // Returns the index of the first party with a non-empty "isMe" attribute, or -1 when there
        // is none or no stream is loaded.
        if (mEventStream != null) {
            int n = mEventStream.getStreamPartyCount();
            for (int i = 0; i < n; i++) {
                if (!TextUtils.isEmpty(mEventStream.getStreamParty(i).getAttribute("isMe"))) {
                    return i;
                }
            }
        }
        return -1;
    }

    private boolean isAdmin() {
        // The creator of a new group has full rights, so new-group mode counts as admin.
        if (mEventStream == null) {
            return true;
        }

        // For an existing group, the user is an admin only if their own "isMe" party is an admin.
        int n = mEventStream.getStreamPartyCount();
        for (int i = 0; i < n; i++) {
            StreamParty streamParty = mEventStream.getStreamParty(i);
            boolean isIam = !TextUtils.isEmpty(streamParty.getAttribute("isMe"));
            boolean isAdmin = MessageUtil.isAdminOfGroup(streamParty);
            if (isIam && isAdmin) {
                return true;
            }
        }
        return false;
    }

    private StreamParty getStreamParty(Contact contact, int index, String domain) {
        // Fake contacts carry their address as the display name; real contacts use the phone
        // number at index, which must be a valid position in getPhones().
        final var uri = contact.isFake() ? contact.getDisplayName() :
                contact.getPhones().get(index).uri;
        StreamParty streamParty = new StreamParty(uri);
        // The party is matched against the default account id that the caller passes as domain.
        streamParty.match(domain);
        return streamParty;
    }

    private void setGroupPhoto() {
        // With an empty path nothing is loaded and the current image stays.
        String avatarPath = mEventStream.getAvatarPath();
        if (!TextUtils.isEmpty(avatarPath)) {
            mImageLoader.load(avatarPath)
                    .signature(new ObjectKey(new File(avatarPath).lastModified()))
                    .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                    .centerCrop()
                    .into(mGroupChatPhotoView);
        }
    }

    private boolean isGroupStreamChanged(@NonNull final ChangedStreams changedStreams) {
        // False in new-group mode or when the change carries no stream keys.
        if (mEventStream != null && changedStreams.streamKeys != null) {
            for (String streamKey : changedStreams.streamKeys) {
                if (streamKey.equals(mEventStream.key)) {
                    return true;
                }
            }
        }
        return false;
    }

    public void onLeaveGroupClicked(View view) {
        // The index is taken once, when the dialog is built, and the OK handler uses that captured
        // value.
        int streamPartyIndex = getMyStreamPartyIndex();
        int messageId = streamPartyIndex >= 0 ? R.string.group_leave_desc : R.string.group_del_desc;
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle(R.string.group_leave_msg)
                .setMessage(messageId)
                .setPositiveButton(R.string.ok, (dialog1, which) -> {
                    // A member leaves by removing their own party on the server. A non-member only
                    // removes the stream locally through Instance.Events and closes at once.
                    if (streamPartyIndex >= 0) {
                        removeMember(streamPartyIndex, true);
                    } else {
                        Instance.Events.remove(mEventStream);
                        finishActivity();
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .create();
        ViewUtil.setDialogShowListener(dialog);
        dialog.show();
    }

    /**
     * Menu item clicks go to onContextItemSelected; returning true marks the click as handled.
     */
    MenuItem.OnMenuItemClickListener mOnMenuItemClickListener = item -> {
        onContextItemSelected(item);
        return true;
    };

    /**
     * One row of the list. The stream party is set only for participant rows. The participant
     * position means an index into mParticipantList in new-group mode and a stream party index for
     * an existing group.
     */
    public class GroupItem {
        public static final int GROUP_NAME = 0;

        public static final int GROUP_DESC = 1;

        public static final int MEMBER_COUNT = 2;

        public static final int PARTICIPANT = 3;

        public static final int LEAVE_GROUP = 4;

        public static final int DELETE_GROUP = 5;

        private StreamParty mStreamParty;

        private String mViewText;

        private int mViewType;

        /**
         * Stays 0 for non-participant rows, which never read it.
         */
        private int mParticipantPosition;

        public GroupItem(StreamParty streamParty, String viewText, int viewType) {
            mStreamParty = streamParty;
            mViewText = viewText;
            mViewType = viewType;
        }

        public StreamParty getStreamParty() {
            return mStreamParty;
        }

        public String getViewText() {
            return mViewText;
        }

        public int getViewType() {
            return mViewType;
        }

        public int getParticipantPosition() {
            return mParticipantPosition;
        }

        public void setViewText(String viewText) {
            mViewText = viewText;
        }

        public void setParticipantPosition(int participantPosition) {
            mParticipantPosition = participantPosition;
        }
    }
}
