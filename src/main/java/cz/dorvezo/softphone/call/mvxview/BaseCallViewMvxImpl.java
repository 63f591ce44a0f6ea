/*
 * Serves as the shared base for call screen views. The constructor inflates the given layout and
 * makes it the root view. Each bottom-control callback (hang up, camera, mute, answer, answer with
 * video, reject) is relayed to every registered listener. Subclasses supply the listener type and
 * may override these relays or prepareLayoutForSnackBar, which does nothing here.
 */
package cz.dorvezo.softphone.call.mvxview;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;

import cz.dorvezo.common.viewmvx.BaseObservableViewMvx;
import cz.dorvezo.softphone.call.widget.FullScreenBottomControls;

import java.util.Set;

public abstract class BaseCallViewMvxImpl<ListenerType extends BaseCallViewMvx.Listener>
    extends BaseObservableViewMvx<ListenerType>
    implements BaseCallViewMvx, FullScreenBottomControls.OnClickListener
{

    public BaseCallViewMvxImpl(
            @NonNull
            LayoutInflater layoutInflater,
            @NonNull
            ViewGroup container,
            int rootViewLayoutId
    ) {
        // attachToRoot is false, so the container only supplies layout parameters; the inflated
        // view is not added to it here.
        View mRootView = layoutInflater.inflate(rootViewLayoutId, container, false);
        setRootView(mRootView);
    }

    @Override
    public void onHangupClicked()
    {
        for (Listener listener : getBaseListeners()) {
            listener.onHangupClicked();
        }
    }

    @Override
    public void onCameraClicked()
    {
        for (Listener listener : getBaseListeners()) {
            listener.onCameraClicked();
        }
    }

    @Override
    public void onMuteClicked()
    {
        for (Listener listener :getBaseListeners()) {
            listener.onMuteClicked();
        }
    }

    @Override
    public void onAnswerClicked()
    {
        for (Listener listener :getBaseListeners()) {
            listener.onAnswerClicked();
        }
    }

    @Override
    public void onAnswerVideoClicked()
    {
        for (Listener listener :getBaseListeners()) {
            listener.onAnswerVideoClicked();
        }
    }

    @Override
    public void onRejectClicked()
    {
        for (Listener listener : getBaseListeners()) {
            listener.onRejectClicked();
        }
    }

    @Override
    public void prepareLayoutForSnackBar()
    {
        //No-op
    }

    /**
     * The unchecked cast holds because ListenerType is bounded by BaseCallViewMvx.Listener, so the
     * relays above can call the base callbacks without knowing the subclass listener type.
     */
    public Set<Listener> getBaseListeners() {
        return (Set<Listener>) getListeners();
    }
}
