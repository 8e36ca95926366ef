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

import e.a.k.f.d_2;
import e.a.k.f.e_2;
import e.b.c.m_2;
import e.h.b.i_2;
import e.q.j_2;
import e.q.o;

import g.a.f_2;
import g.a.i.b;

import java.util.HashSet;
import java.util.Set;

/**
 * Collects permission names and storage URIs, then requests them through three launchers created
 * in the constructor. All of them are released in onDestroy.
 */
@SuppressWarnings("unused")
public final class PermissionUtils implements DefaultLifecycleObserver
{
	public int requestCode;
	public b disposable;
	public String packageName;
	public PermissionCallback callback;
	public String pendingPermission;
	public int counter;
	public Set<String> permissions = new HashSet<>();
	public Set<String> deniedUris = new HashSet<>();
	public ComponentActivity activity;
	public j_2 lifecycle;
	public m_2 dialog;
	
	public e.a.k.c<Intent> intentLauncher;
	public e.a.k.c<String[]> permissionLauncher;
	public e.a.k.c<Uri> uriLauncher;
	public boolean dismissOnStop;

	
	public PermissionUtils(ComponentActivity activity, PermissionCallback callback)
	{
		this.activity = activity;
		lifecycle = activity.h;
		this.callback = callback;
		packageName = activity.getPackageName();
		lifecycle.a(this);

		intentLauncher = activity.v(new e_2(), new PendingCheckCallback(this));
		permissionLauncher = activity.v(new d_2(), new PermissionResultHandler(this));
		uriLauncher = activity.v(new e.a.k.f.c(), new UriPermissionCallback(this));
	}

	/**
	 * Returns true for any non-null uri accepted by i_2.U, even without access. URIs lacking read
	 * or write access go into deniedUris as strings, so duplicates collapse.
	 */
	public boolean addUri(Uri uri)
	{
		if (uri != null && i_2.U(uri))
		{
			CompatFile target = new CompatFile(UriUtils.getPath(CompatFile.appContext, uri));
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

			boolean hasPermission = !g.a.h.a.a.I(path) && ((path.startsWith("/") && path.length() > 0) || (path.startsWith("file:///") && path.length() > 7) || (path.startsWith("content") && i_2.U(Uri.parse(path))));
			if (hasPermission) {
				return addUri(new CompatFile(path).getDocumentUri());
			}
			else {
				return permissions.add(path);
			}
		}
		return false;
	}
	
	public void requestPermissions() {
		if (permissions != null) {
			// Skipped while the dialog is showing, so a request is never stacked over it.
			if (dialog == null || (dialog != null && !dialog.isShowing())) {
				// The emitted 0 only signals that STARTED was reached; the launch happens in the
				// subscriber below.
				disposable = g.a.b.i(new g.a.e_2<Integer>() {
						@Override
						public void a(f_2<? super Integer> emitter) {
					// wait until the activity has at least been started
					while (lifecycle.b().compareTo(j_2.b.STARTED) < 0);
					emitter.e(0);
					emitter.b();
						}
				}).h(g.a.m.a.c).c(g.a.h.b.a.a()).f(new g.a.k.c() {
						@Override
						public void a(Object value) {
							// Null after onDestroy; an empty set launches nothing.
							if (permissions != null && permissions.size() > 0)
							{
								permissionLauncher.a(permissions.toArray(new String[0]), null);
							}
							
						}
				}, g.a.l.b.a.d, g.a.l.b.a.b, g.a.l.b.a.c);
			}
		}
	}
	
	@Override
	public void onCreate(o owner) {

	}

	@Override
	public void onStart(o owner) {

	}

	@Override
	public void onResume(o owner) {

	}

	@Override
	public void onPause(o owner) {

	}
	
	@Override
	public void onStop(o owner) {
		if (disposable != null && !disposable.d()) {
			disposable.a();
		}
		// dismissOnStop is false unless a caller sets it, so by default the dialog survives
		// onStop.
		if (dismissOnStop && dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}
	}
	
	
	/**
	 * After this, permissions is null and requestPermissions does nothing.
	 */
	@Override
	public void onDestroy(o owner) {
		if (disposable != null) {
			disposable.a();
			disposable = null;
		}
		if (dialog != null) {
			dialog.dismiss();
			dialog = null;
		}
		if (lifecycle != null) {
			lifecycle.c(this);
			lifecycle = null;
		}
		if (intentLauncher != null) {
			intentLauncher.b();
			intentLauncher = null;
		}
		if (permissionLauncher != null) {
			permissionLauncher.b();
			permissionLauncher = null;
		}
		if (uriLauncher != null) {
			uriLauncher.b();
			uriLauncher = null;
		}
		if (permissions != null) {
			permissions.clear();
			permissions = null;
		}
		if (deniedUris != null) {
			deniedUris.clear();
			deniedUris = null;
		}
	}

	public interface PermissionCallback
	{
	}
}
