/*
 * Provides RecyclerView cells for the call screen's action buttons. The count and the items are
 * read live from the action button storage in SoftphoneGuiContext, with no cached copy. Binding
 * styles each CallControlButton through ActionButtonStyler and passes clicks to the Listener
 * together with the item's Action. As a QuickDialStorage.ChangeCallback, it rebinds every cell
 * whenever it is told the storage changed.
 */
package cz.dorvezo.softphone.call.adapter;

import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import cz.dorvezo.actionbutton.Action;
import cz.dorvezo.actionbutton.ActionButtonItem;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.imageloader.ImageLoader;
import cz.dorvezo.softphone.call.util.ActionButtonStyler;
import cz.dorvezo.softphone.call.widget.CallControlButton;
import cz.dorvezo.softphone.content.SoftphoneGuiContext;
import cz.dorvezo.softphone.quickdial.QuickDialStorage;

/**
 * This adapter is used to populate call screen buttons.
 * It defines how {@link ActionButtonItem} is mapped to {@link CallControlButton}.
 */
public class InCallDtmfGridAdapter extends RecyclerView.Adapter<InCallDtmfGridAdapter.DtmfViewHolder> implements QuickDialStorage.ChangeCallback {

    private LayoutInflater mInflater;
    private SoftphoneGuiContext mGuiContext;
    private final ActionButtonStyler mActionButtonHelper;
    private Listener mListener;

    public InCallDtmfGridAdapter(LayoutInflater inflater, ImageLoader imageLoader, Listener listener) {
        mInflater = inflater;
        mGuiContext = SoftphoneGuiContext.instance();
        mActionButtonHelper = new ActionButtonStyler(imageLoader);
        mListener = listener;
    }

    @NonNull
    @Override
    public DtmfViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // The layout's root must be a CallControlButton. It is not attached here because
        // RecyclerView attaches the cell itself.
        CallControlButton callControlButton = (CallControlButton) mInflater.inflate(R.layout.in_call_dtmf_item, parent, false);
        return new DtmfViewHolder(callControlButton);
    }

    @Override
    public void onBindViewHolder(@NonNull DtmfViewHolder holder, int position) {
        ActionButtonItem item = getItem(position);
        mActionButtonHelper.apply(holder.mCallCallControlButton, item);
        // The click handler is replaced on every bind so that it holds the item bound at that
        // moment. mListener is checked for null only when the click happens.
        holder.mCallCallControlButton.setOnClickListener(v -> {
            if (mListener != null) {
                mListener.onActionClick(item.getAction());
            }
        });
    }

    @Override
    public int getItemCount() {
        // The storage is read on every call, so a change is reflected only once a notify follows,
        // as onStorageChanged does.
        return mGuiContext.getActionButtonStorage().getItemCount();
    }

    public ActionButtonItem getItem(int position) {
        return mGuiContext.getActionButtonStorage().getItem(position);
    }

    @Override
    public void onStorageChanged() {
        // The storage gives no detail about what changed, so every cell is rebound.
        notifyDataSetChanged();
    }

    public class DtmfViewHolder extends RecyclerView.ViewHolder {

        private CallControlButton mCallCallControlButton;

        public DtmfViewHolder(CallControlButton callControlButton) {
            super(callControlButton);
            mCallCallControlButton = callControlButton;
        }
    }

    public interface Listener {

        /**
         * Used to pass action click event to parent element.
         * @param action to be performed
         */
        void onActionClick(@NonNull Action action);
    }
}
