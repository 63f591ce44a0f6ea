package cz.dorvezo.softphone.message;

import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.Nullable;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.softphone.app.SoftphoneActivity;

import java.util.ArrayList;

/**
 * Shares into the app (another app's "send"): the user picks conversations and contacts in the chats list, then
 * {@link PreviewActivity} shows what is shared and sends it to each of them.
 */
public class ShareActivity extends SoftphoneActivity {
	private static final int REQUEST_CODE_PREVIEW = 1;

	private ConversationListFragment mListFragment;

	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.share_activity);
		mListFragment = (ConversationListFragment) getSupportFragmentManager().findFragmentById(R.id.share_container);
		if (mListFragment == null) {
			mListFragment = new ConversationListFragment();
			Bundle args = new Bundle();
			args.putBoolean(ConversationListFragment.ARG_PICK, true);
			mListFragment.setArguments(args);
			getSupportFragmentManager().beginTransaction().add(R.id.share_container, mListFragment).commit();
		}
		findViewById(R.id.share_next).setOnClickListener(v -> next());
	}

	private void next() {
		ArrayList<String> streams = mListFragment.getPickedStreamKeys();
		ArrayList<String> numbers = mListFragment.getPickedNumbers();
		if (streams.isEmpty() && numbers.isEmpty()) {
			AndroidUtil.toast(false, R.string.msg_add_recipient);
			return;
		}
		Intent preview = new Intent(this, PreviewActivity.class).setType(getIntent().getType());
		if (getIntent().getExtras() != null) preview.putExtras(getIntent().getExtras());
		preview.putStringArrayListExtra(PreviewActivity.SELECTED_STREAM_LIST, streams)
				.putStringArrayListExtra(PreviewActivity.SELECTED_CONTACT_LIST, numbers)
				.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		startActivityForResult(preview, REQUEST_CODE_PREVIEW);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == REQUEST_CODE_PREVIEW && resultCode == RESULT_OK) finish();
	}
}
