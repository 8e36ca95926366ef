/*
 * Collects runtime permissions and storage locations for one ComponentActivity and requests the
 * permissions once the activity is started. The constructor observes the activity lifecycle and
 * registers three activity-result launchers whose callbacks receive this object.
 * registerForActivityResult throws once the activity is started, so the object must be built
 * early, for example in onCreate. addPath sorts each string into permissions or, through addUri,
 * into deniedUris, and requestPermissions then launches the request on the main thread. onStop
 * cancels a pending wait, and onDestroy releases the launchers, dialog and sets, after which
 * requestPermissions does nothing.
 */
package xrg.content.pm;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.activity.ComponentActivity;
import androidx.lifecycle.DefaultLifecycleObserver;

import app.net.UriUtils;
import app.permission.PendingCheckCallback;
import app.permission.PermissionResultHandler;
import app.permission.UriPermissionCallback;
import app.storage.compat.CompatFile;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.core.provider.DocumentsContractCompat;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.util.HashSet;
import java.util.Set;

@SuppressWarnings("unused")
public final class PermissionUtils implements DefaultLifecycleObserver
{
	public int requestCode;
	public Disposable disposable;
	public String packageName;
	public PermissionCallback callback;
	public String pendingPermission;
	public int counter;
	public Set<String> permissions = new HashSet<>();
	public Set<String> deniedUris = new HashSet<>();
	public ComponentActivity activity;
	/**
	 * volatile because the io thread started by requestPermissions reads the state while the main
	 * thread advances the lifecycle.
	 */
	public volatile Lifecycle lifecycle;
	public AlertDialog dialog;
	
	public ActivityResultLauncher<Intent> intentLauncher;
	public ActivityResultLauncher<String[]> permissionLauncher;
	public ActivityResultLauncher<Uri> uriLauncher;
	/**
	 * When true, onStop also dismisses a showing dialog; onDestroy dismisses it either way.
	 */
	public boolean dismissOnStop;

	
	public PermissionUtils(ComponentActivity activity, PermissionCallback callback)
	{
		this.activity = activity;
		lifecycle = activity.getLifecycle();
		this.callback = callback;
		packageName = activity.getPackageName();
		lifecycle.addObserver(this);

		intentLauncher = activity.registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new PendingCheckCallback(this));
		permissionLauncher = activity.registerForActivityResult(new ActivityResultContracts.RequestMultiplePermissions(), new PermissionResultHandler(this));
		uriLauncher = activity.registerForActivityResult(new ActivityResultContracts.OpenDocumentTree(), new UriPermissionCallback(this));
	}

	/**
	 * Returns true for any tree URI, readable or not. A tree whose path lacks read or write access
	 * is also recorded in deniedUris by its string form. A null or non-tree URI returns false and
	 * records nothing.
	 */
	public boolean addUri(Uri uri)
	{
		if (uri != null && DocumentsContractCompat.isTreeUri(uri))
		{
			CompatFile target = new CompatFile(UriUtils.getPath2(CompatFile.appContext, uri));
			if (!target.canRead() || !target.canWrite())
			{
				deniedUris.add(uri.toString());
			}
			return true;
		}
		return false;
	}
	
	public boolean addPath(String path) {
		if (!g.a.h.a.a.M(path))
		{

			final Context context = CompatFile.appContext;

			boolean hasPermission = !g.a.h.a.a.I(path) && ((path.startsWith("/") && path.length() > 0) || (path.startsWith("file:///") && path.length() > 7) || (path.startsWith("content") && DocumentsContractCompat.isTreeUri(Uri.parse(path))));
			if (hasPermission) {
				return addUri(new CompatFile(path).getDocumentUri());
			}
			else {
				return permissions.add(path);
			}
		}
		return false;
	}
	
	/**
	 * Does nothing while the dialog is showing. Otherwise it subscribes on an io thread that loops
	 * until the lifecycle reaches STARTED, switches to the main thread, and launches one request
	 * for every collected permission. The disposable is kept so onStop or onDestroy can cancel a
	 * wait that has not yet delivered.
	 */
	public void requestPermissions() {
		if (permissions != null) {
			if (dialog == null || (dialog != null && !dialog.isShowing())) {
				disposable = Observable.unsafeCreate(new ObservableSource<Integer>() {
						@Override
						public void subscribe(Observer<? super Integer> emitter) {
					// wait until the activity has at least been started
					while (lifecycle.getCurrentState().compareTo(Lifecycle.State.STARTED) < 0);
					emitter.onNext(0);
					emitter.onComplete();
						}
				}).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Consumer<Integer>() {
						@Override
						public void accept(Integer value) {
							if (permissions != null && permissions.size() > 0)
							{
								// toArray copies the set, so later addPath calls do not change a
								// request already in flight; an empty set launches nothing.
								permissionLauncher.launch(permissions.toArray(new String[0]));
							}
							
						}
				});
			}
		}
	}
	
	@Override
	public void onCreate(LifecycleOwner owner) {

	}

	@Override
	public void onStart(LifecycleOwner owner) {

	}

	@Override
	public void onResume(LifecycleOwner owner) {

	}

	@Override
	public void onPause(LifecycleOwner owner) {

	}
	
	@Override
	public void onStop(LifecycleOwner owner) {
		// Disposing drops delivery of a pending wait, so no request is launched after the activity
		// stops; a later requestPermissions call starts a new wait.
		if (disposable != null && !disposable.isDisposed()) {
			disposable.dispose();
		}
		if (dismissOnStop && dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}
	}
	
	
	@Override
	public void onDestroy(LifecycleOwner owner) {
		if (disposable != null) {
			disposable.dispose();
			disposable = null;
		}
		if (dialog != null) {
			dialog.dismiss();
			dialog = null;
		}
		if (lifecycle != null) {
			lifecycle.removeObserver(this);
			lifecycle = null;
		}
		// Each launcher's callback holds this object, so unregistering releases it from the
		// activity's result registry.
		if (intentLauncher != null) {
			intentLauncher.unregister();
			intentLauncher = null;
		}
		if (permissionLauncher != null) {
			permissionLauncher.unregister();
			permissionLauncher = null;
		}
		if (uriLauncher != null) {
			uriLauncher.unregister();
			uriLauncher = null;
		}
		// The sets are nulled, not only cleared, so the null checks in requestPermissions make it
		// a no-op after destruction.
		if (permissions != null) {
			permissions.clear();
			permissions = null;
		}
		if (deniedUris != null) {
			deniedUris.clear();
			deniedUris = null;
		}
	}

	/**
	 * Has no methods; the constructor only stores the instance.
	 */
	public interface PermissionCallback
	{
	}
}
