/*
 * A fragment that shows the current account's usage data, which it gets from a bound flow service.
 * In onAttach it creates a FlowCallback and a UnicomServiceBinder, and the view lifecycle then
 * attaches, registers, unregisters and detaches that binder. Each JSON string the service delivers
 * is parsed off the main thread by FlowCallback.onMessage. The text views are then filled on the
 * UI thread, and the shared groups list is rebuilt through UsageSection.parseSection, which keeps
 * each group's expanded state across refreshes. Taps on the summary rows open WebViewFragment
 * dialogs, and an activity MenuProvider handles logout, settings pages, cached JSON viewing and
 * process exit.
 */
package app.settings;

import android.app.ActivityManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.RemoteException;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.core.view.MenuProvider;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.card.MaterialCardView;
import com.google.android.material.chip.Chip;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.valderex.ts.FlowRunnerService;
import com.valderex.ts.MainActivity;
import com.valderex.ts.MyContentProvider;
import com.valderex.ts.R;

import app.base.BaseFragment;
import app.flow.aidl.IFlowServiceCallback;
import app.notification.WebViewFragment;
import app.recycler.base.RecyclerAdapter;
import app.recycler.SpacingItemDecoration;
import app.recycler.callback.ItemClickListener;
import app.storage.compat.FileUtils2;
import app.util2.DisposableContainer;
import app.util2.SizeFormatter;

import java.io.File;
import java.lang.ref.WeakReference;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

import io.reactivex.Observable;
import io.reactivex.Scheduler;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

/**
 * Acts as its own refresh, scroll, click and list item listener. The listeners are attached in
 * onStart and cleared in onStop, so callbacks only arrive while the fragment is started.
 */
public class TrafficFragment extends BaseFragment<MainActivity>
    implements SwipeRefreshLayout.OnRefreshListener, NestedScrollView.OnScrollChangeListener, View.OnClickListener, ItemClickListener {
  /**
   * Cleared on every refresh and on view destruction, then set to null in onDestroyView.
   */
  public DisposableContainer loader;
  public SwipeRefreshLayout refreshLayout;
  public NestedScrollView scrollView;
  public MaterialCardView noticeCard, trafficCard, infoCard;
  public TextView noticeText, timeText, packageNameText, balanceText, trafficText, voiceText, pointsText, useTimeTitle, useTimeText, userPointsText, goldCoinsText, trafficSumText, trafficFreeText;
  public Chip signinChip, lossChip;
  public RecyclerView list;
  public MenuProvider menuProvider;
  /**
   * Created in onAttach and overridden there so that onConnected feeds the service's current data
   * straight into the callback.
   */
  public UnicomServiceBinder serviceBinder;
  /**
   * Held as a field so that the same stub instance is passed to attach and onConnected across the
   * lifecycle.
   */
  public FlowCallback callback;
  public String[] tips;
  /**
   * Built by applyAlpha around the groups list, so it reads whatever that list holds when
   * notified.
   */
  public RecyclerAdapter<ServiceGroup> adapter;
  /**
   * The adapter keeps this exact list instance, so refreshes clear and refill it in place instead
   * of replacing it.
   */
  public List<ServiceGroup> groups;
  
  /**
   * Wraps executor, and both are shut down together in onDestroyView.
   */
  public Scheduler scheduler;
  public ExecutorService executor;
  public WebViewFragment webDialog;
  /**
   * Holds the last alpha applied to the cards. It starts from the app_view_alpha preference.
   */
  public int scrollAlpha;
  
  @Override
  public void onItemClick(View view, int position) {
    // Flips the group's expanded flag and redraws only that row. parseSection later copies this
    // flag onto the rebuilt group that has the same name, so the choice survives a refresh.
    boolean s = groups.get(position).selected;
    groups.get(position).selected = !s;
    adapter.notifyItemChanged(position);
  }
  
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    return inflater.inflate(R.layout.main_fragment, container, false);
  }
  
  /**
   * Sets the background alpha of each card that exists. Cards get elevation 5 only at exactly 255,
   * and any lower alpha flattens them to 0. When the list view exists, this also builds a new
   * GroupAdapter and layout manager, so onViewCreated must call it after list and groups are
   * assigned.
   */
  public void applyAlpha(int alpha) {
    scrollAlpha = alpha;
    if (noticeCard != null) {
      noticeCard.getBackground().setAlpha(alpha);
      noticeCard.setCardElevation(alpha == 255 ? 5f : 0f);
    }
    if (trafficCard != null) {
      trafficCard.getBackground().setAlpha(alpha);
      trafficCard.setCardElevation(alpha == 255 ? 5f : 0f);
    }
    if (infoCard != null) {
      infoCard.getBackground().setAlpha(alpha);
      infoCard.setCardElevation(alpha == 255 ? 5f : 0f);
    }
    if (list != null) {
      // Passes the groups list itself to the adapter. This is why FlowCallback mutates that list
      // in place and then calls notifyDataSetChanged.
      adapter = new GroupAdapter(this, mActivity, groups, R.layout.item_traffic_group);
      adapter.selectable = true;
      list.setLayoutManager(new LinearLayoutManager(mActivity));
      // 10dp spacing between items
      list.addItemDecoration(new SpacingItemDecoration((int) (10.0F * Resources.getSystem().getDisplayMetrics().density + 0.5F), 0));
      // The spacing above converts 10dp to pixels with rounding. At density 2.75 that gives 27.5
      // plus 0.5, truncated to 28 pixels.
      list.setAdapter(adapter);
    }
  }
  
  /**
   * Looks up every view, starts the refresh spinner and attaches the callback to the binder. It
   * then creates the executor, scheduler, loader and groups, applies the stored alpha and sets "-"
   * placeholders. The final onRefresh call requests the first data load.
   */
  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    refreshLayout = view.findViewById(R.id.srl);
    refreshLayout.setColorSchemeColors(mActivity.primaryColor);
    refreshLayout.setRefreshing(true);
    scrollView = view.findViewById(R.id.nsv);
    // Falls back to 153 when the preference is absent.
    scrollAlpha = mActivity.preferences.prefs.getInt("app_view_alpha", 153);
    noticeCard = view.findViewById(R.id.mcv_notice);
    noticeText = view.findViewById(R.id.tv_notice);
    trafficCard = view.findViewById(R.id.mcv);
    packageNameText = view.findViewById(R.id.tv_package_name);
    timeText = view.findViewById(R.id.tv_time);
    view.findViewById(R.id.ll_account_balance).setOnClickListener(this);
    balanceText = view.findViewById(R.id.tv_account_balance);
    view.findViewById(R.id.ll_traffic).setOnClickListener(this);
    trafficText = view.findViewById(R.id.tv_traffic);
    TextView voiceTitle = view.findViewById(R.id.tv_voice_title);
    view.findViewById(R.id.ll_voice).setOnClickListener(this);
    voiceText = view.findViewById(R.id.tv_voice);
    view.findViewById(R.id.ll_points).setOnClickListener(this);
    pointsText = view.findViewById(R.id.tv_points);
    signinChip = view.findViewById(R.id.chip);
    lossChip = view.findViewById(R.id.chip1);
    infoCard = view.findViewById(R.id.mcv1);
    view.findViewById(R.id.ll_use_time).setOnClickListener(this);
    useTimeTitle = view.findViewById(R.id.tv_use_time_title);
    useTimeText = view.findViewById(R.id.tv_use_time);
    view.findViewById(R.id.ll_user_points).setOnClickListener(this);
    userPointsText = view.findViewById(R.id.tv_user_points);
    goldCoinsText = view.findViewById(R.id.tv_gold_coins);
    trafficSumText = view.findViewById(R.id.tv_traffic_sum);
    trafficFreeText = view.findViewById(R.id.tv_traffic_free);
    list = view.findViewById(R.id.recyclerview);
    // The binder and callback were both built in onAttach, so they exist before the view is
    // created.
    serviceBinder.attach(callback);
    executor = Executors.newCachedThreadPool();
    scheduler = Schedulers.from(executor);
    loader = new DisposableContainer();
    groups = new ArrayList<>();
    Resources resources = getResources();
    tips = resources.getStringArray(R.array.app_tips);
    // The notice card stays visible until the app_notice_state preference is true.
    noticeCard.setVisibility(mActivity.preferences.prefs.getBoolean("app_notice_state", false) ? View.GONE : View.VISIBLE);
    // Must run after list and groups are set, because it builds the adapter from them. onStart
    // also depends on adapter being non-null.
    applyAlpha(scrollAlpha);
    balanceText.setText("-");
    voiceText.setText("-");
    pointsText.setText("-");
    useTimeText.setText("-");
    userPointsText.setText("-");
    goldCoinsText.setText("-");
    // Picks a tip and pulls data immediately if the service is already connected. Otherwise data
    // arrives later through the callback.
    onRefresh();
  }
  
  /**
   * Registers the binder callback, then replays the current data when a service connection already
   * exists. Listeners, including the adapter's item click listener, are attached only while
   * started.
   */
  @Override
  public void onStart() {
    super.onStart();
    serviceBinder.registerCallback();
    // Without this replay, a fragment restarted while the service stays bound would show stale
    // values until the next push.
    if (serviceBinder.service != null) {
      serviceBinder.onConnected(callback);
    }
    refreshLayout.setOnRefreshListener(this);
    scrollView.setOnScrollChangeListener(this);
    adapter.listener = this;
  }
  
  /**
   * Mirrors onStart in reverse, so no refresh, scroll, item or service callback reaches a stopped
   * fragment.
   */
  @Override
  public void onStop() {
    super.onStop();
    serviceBinder.unregisterCallback();
    refreshLayout.setOnRefreshListener(null);
    scrollView.setOnScrollChangeListener((NestedScrollView.OnScrollChangeListener) null);
    adapter.listener = null;
  }
  
  /**
   * Tears down in a set order: it cancels pending loads, shuts down the scheduler and executor,
   * stops the spinner and drops the group data. It also detaches the adapter and dismisses any
   * open web dialog. The binder itself stays attached until onDestroy.
   */
  @Override
  public void onDestroyView() {
    super.onDestroyView();
    if (loader != null) {
      loader.clear();
      loader = null;
    }
    if (scheduler != null) {
      scheduler.shutdown();
      scheduler = null;
    }
    if (executor != null) {
      executor.shutdown();
      executor = null;
    }
    refreshLayout.setRefreshing(false);
    if (groups != null) {
      groups.clear();
      groups = null;
    }
    // Detaching the adapter lets the RecyclerView release its holders before the view hierarchy
    // goes away.
    list.setAdapter(null);
    if (webDialog != null) {
      webDialog.dismiss();
      webDialog = null;
    }
  }
  
  /**
   * Removes the activity menu entries added in onCreate and detaches the binder last, pairing with
   * the attach in onViewCreated.
   */
  @Override
  public void onDestroy() {
    mActivity.removeMenuProvider(menuProvider);
    super.onDestroy();
    serviceBinder.detach();
  }
  
  /**
   * Runs on swipe and once from onViewCreated. It cancels pending loads, shows a random tip and
   * asks the binder to push the current data again.
   */
  @Override
  public void onRefresh() {
    loader.clear();
    // tips must be non-empty, because Random.nextInt throws IllegalArgumentException for a bound
    // of zero.
    noticeText.setText(tips[new Random().nextInt(tips.length)]);
    if (serviceBinder.service != null) {
      serviceBinder.onConnected(callback);
    }
  }
  
  /**
   * The floating action button follows the scroll direction: scrolling down hides it and scrolling
   * up shows it. At the exact bottom, where scrollY equals the child's measured height minus the
   * viewport height, it is always shown.
   */
  @Override
  public void onScrollChange(NestedScrollView v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
    // For example, with content 2000px tall and a viewport of 800px, the bottom is reached at
    // scrollY 1200.
    if (scrollY != v.getChildAt(0).getMeasuredHeight() - v.getMeasuredHeight()) {
      if (scrollY > oldScrollY && mActivity.fab.isShown()) {
        mActivity.fab.hide();
        return;
      }
      if (scrollY < oldScrollY && !mActivity.fab.isShown()) {
        mActivity.fab.show();
      }
    } else {
      mActivity.fab.show();
    }
  }
  
  /**
   * Opens one web dialog per tapped summary row, and only one stays open at a time. The three
   * remaining-value rows set no-cache mode, show with their own tag and return early. The
   * contract-period and balance rows fall through to the shared block at the end.
   */
  @Override
  public void onClick(View v) {
    // Dismisses the previous dialog first. The field is only replaced when a new dialog is shown,
    // so an unknown view id leaves it pointing at the dismissed one.
    if (webDialog != null) {
      webDialog.dismiss();
    }
    WebViewFragment f = null;
    if (v.getId() == R.id.ll_use_time) {
      f = new WebViewFragment(mActivity, "https://m.client.10010.com/ServiceClientBusiness/query/queryContractPeriod.htm");
      f.title = "合约期查询";
      f.subtitle = mActivity.loginInfo;
    } else if (v.getId() == R.id.ll_account_balance) {
      f = new WebViewFragment(mActivity, "https://img.client.10010.com/shengyuhuafei2/index.html");
      f.title = "实时话费";
      f.subtitle = mActivity.loginInfo;
    } else if (v.getId() == R.id.ll_traffic) {
      f = new WebViewFragment(mActivity, "https://img.client.10010.com/yuliangchaxunsf/index.html");
      f.title = "余量查询";
      f.subtitle = mActivity.loginInfo;
      f.cacheMode = WebSettings.LOAD_NO_CACHE;
      // Stored before show so the next click or onDestroyView can dismiss it.
      webDialog = f;
      f.show(getChildFragmentManager(), "traffic");
      return;
    } else if (v.getId() == R.id.ll_voice) {
      f = new WebViewFragment(mActivity, "https://img.client.10010.com/yuliangchaxunsf/index.html?isVoice=true");
      f.title = "余量查询";
      f.subtitle = mActivity.loginInfo;
      f.cacheMode = WebSettings.LOAD_NO_CACHE;
      webDialog = f;
      f.show(getChildFragmentManager(), "voice");
      return;
    } else if (v.getId() == R.id.ll_points) {
      f = new WebViewFragment(mActivity, "https://img.client.10010.com/keyongjifen/index.html");
      f.title = "可用积分";
      f.subtitle = mActivity.loginInfo;
      f.cacheMode = WebSettings.LOAD_NO_CACHE;
      webDialog = f;
      f.show(getChildFragmentManager(), "points");
      return;
    } else if (v.getId() == R.id.ll_user_points) {
      f = new WebViewFragment(mActivity, "https://m.client.10010.com/mobileService/openPlatform/openPlatLine.htm?to_url=https://mgp.api.mucfc.com/?operationId=mucfc.user.login.unionBindAuth&funcid=001&merchantNo=30700001&channel=3CUAPP&accessPortal=WFHD");
      f.title = "沃信用分";
      f.subtitle = mActivity.loginInfo;
      f.cacheMode = WebSettings.LOAD_NO_CACHE;
      webDialog = f;
      f.show(getChildFragmentManager(), "user_points");
      return;
    }
    // Reached only for the contract-period and balance rows. Both get no-cache mode and the tag
    // account_balance.
    if (f != null) {
      f.cacheMode = WebSettings.LOAD_NO_CACHE;
      webDialog = f;
      f.show(getChildFragmentManager(), "account_balance");
    }
  }
  
  /**
   * Builds the callback and binder as soon as a context exists. onCreate, onViewCreated and
   * onStart all use them later.
   */
  @Override
  public void onAttach(Context context) {
    super.onAttach(context);
    callback = new FlowCallback(this);
    // The override ignores the base connection handling and uses onConnected as a way to pull the
    // service's current data.
    serviceBinder = new UnicomServiceBinder(context) {
      @Override
      public void onConnected(IFlowServiceCallback.Stub callback) {
        if (callback != null) {
          try {
            // Passes the service's returned string straight to onMessage, so pulled data goes
            // through the same parsing and UI path as pushed data. A RemoteException is only
            // printed, and the views keep their previous values.
            callback.onMessage(service.getFlowName());
          } catch (RemoteException e) {
            e.printStackTrace();
          }
        }
      }
    };
  }
  
  /**
   * Registers a MenuProvider on the host activity. Every added item shares id 0 and is told apart
   * by its order value, from 1 to 6.
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    menuProvider = new MenuProvider() {
      @Override
      public void onCreateMenu(Menu menu, MenuInflater menuInflater) {
        // Orders 1, 2, 3, 5 and 6 appear only when their preference flags are true. Order 4 is
        // always added.
        if (mActivity.preferences.prefs.getBoolean("cache_package", false))
          menu.add(0, 0, 1, R.string.menu_title_package_info).setShowAsAction(MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        if (mActivity.preferences.prefs.getBoolean("cache_flow", false))
          menu.add(0, 0, 2, R.string.menu_title_flow_info).setShowAsAction(MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        if (mActivity.preferences.prefs.getBoolean("app_advanced_setting_state", false))
          menu.add(0, 0, 3, R.string.menu_title_setting).setShowAsAction(MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        menu.add(0, 0, 4, R.string.menu_title_about).setShowAsAction(MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        if (mActivity.preferences.prefs.getBoolean("app_ui_exit", false))
          menu.add(0, 0, 5, "退出界面").setShowAsAction(MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        if (mActivity.preferences.prefs.getBoolean("app_exit", false))
          menu.add(0, 0, 6, R.string.exit).setShowAsAction(MenuItem.SHOW_AS_ACTION_WITH_TEXT);
      }
      
      // Dispatches on the home id first and otherwise on getOrder, because all custom items carry
      // id 0. It always returns true, so every selection counts as handled.
      @Override
      public boolean onMenuItemSelected(MenuItem menuItem) {
        // Logout runs only from this screen's logged-in state, meaning no content fragment is
        // shown and loggedIn is true.
        if (menuItem.getItemId() == android.R.id.home) {
          if (mActivity.contentFragment == null && mActivity.loggedIn) {
            mActivity.fab.hide();
            FlowRunnerService.sendFlowCloseBroadcast(mActivity);
            if (mActivity.uiFragment != null && mActivity.uiFragment instanceof TrafficFragment) {
              FragmentManager fm = mActivity.getSupportFragmentManager();
              FragmentTransaction transaction = fm.beginTransaction();
              transaction.remove(mActivity.uiFragment);
              transaction.commit();
              mActivity.uiFragment = null;
            }
            serviceBinder.detach();
            // LogoutTask runs on the io scheduler, and the result is handled on the main thread.
            // Success and error take identical steps: write state 0 to the provider, report a null
            // login result and clear loggedIn. So the local session ends whatever the task's
            // outcome.
            Observable.create(new LogoutTask(mActivity)).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(ok -> {
              ContentValues values = new ContentValues(1);
              values.put("state", 0);
              getContentResolver().update(MyContentProvider.CONTENT_URI, values, null, null);
              mActivity.handleLoginResult(null, false);
              mActivity.loggedIn = false;
            }, throwable -> {
              ContentValues values = new ContentValues(1);
              values.put("state", 0);
              getContentResolver().update(MyContentProvider.CONTENT_URI, values, null, null);
              mActivity.handleLoginResult(null, false);
              mActivity.loggedIn = false;
            });
          }
        } else if (menuItem.getOrder() == 3) {
          // Ignores the tap while another content fragment is shown. Otherwise it removes the
          // usage fragment and shows the settings pager in a single transaction.
          if (mActivity.contentFragment != null) return true;
          mActivity.updateBottomNavVisibility(true);
          mActivity.contentFragment = new SettingsPagerFragment();
          mActivity.setTitle(menuItem.getTitle());
          FragmentManager fm = mActivity.getSupportFragmentManager();
          FragmentTransaction transaction = fm.beginTransaction();
          if (mActivity.uiFragment != null) {
            transaction.remove(mActivity.uiFragment);
          }
          transaction.replace(R.id.content, mActivity.contentFragment);
          transaction.commit();
          mActivity.updateNavigationIcon(false);
        } else if (menuItem.getOrder() == 4) {
          // Same flow as order 3, but it shows SettingsFragment2.
          if (mActivity.contentFragment != null) return true;
          mActivity.updateBottomNavVisibility(true);
          mActivity.contentFragment = new SettingsFragment2();
          mActivity.setTitle(menuItem.getTitle());
          FragmentManager fm = mActivity.getSupportFragmentManager();
          FragmentTransaction transaction = fm.beginTransaction();
          if (mActivity.uiFragment != null) {
            transaction.remove(mActivity.uiFragment);
          }
          transaction.replace(R.id.content, mActivity.contentFragment);
          transaction.commit();
          mActivity.updateNavigationIcon(false);
        } else if (menuItem.getOrder() == 1 || menuItem.getOrder() == 2) {
          // Only one activity dialog is kept, so any open one is closed before it is replaced.
          if (mActivity.dialog != null && mActivity.dialog.isShowing()) {
            mActivity.dialog.dismiss();
          }
          // Order 1 reads package.json and order 2 reads flow.json from the external cache
          // directory. The same json string feeds the message, the copy action and, through the
          // file, the share action.
          String fileName = menuItem.getOrder() == 1 ? "package.json" : "flow.json";
          File file = new File(mActivity.getExternalCacheDir(), fileName);
          String json = FileUtils2.readString(file);
          // The message view only exists after show(), which is why making it selectable happens
          // after the builder chain.
          mActivity.dialog = new MaterialAlertDialogBuilder(mActivity)
              .setTitle(menuItem.getTitle() + "(可长按复制)")
              .setMessage(json)
              .setNegativeButton(android.R.string.cancel, null)
              .setPositiveButton(R.string.share, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                  Intent shareIntent = Intent.createChooser(g.a.h.a.a.s(mActivity, file).setType("text/plain"), getText(R.string.share));
                  startActivity(shareIntent);
                }
              })
              .setNeutralButton(android.R.string.copy, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                  ContextCompat.getSystemService(mActivity.host, ClipboardManager.class).setPrimaryClip(ClipData.newPlainText(mActivity.getPackageName(), json));
                  Toast.makeText(mActivity.getApplicationContext(), getString(R.string.copy_success), Toast.LENGTH_SHORT).show();
                }
              })
              .show();
          ((TextView) mActivity.dialog.findViewById(android.R.id.message)).setTextIsSelectable(true);
        } else if (menuItem.getOrder() == 5) {
          // Ends the task and then kills only this process.
          mActivity.finishAndRemoveTask();
          android.os.Process.killProcess(android.os.Process.myPid());
        } else if (menuItem.getOrder() == 6) {
          // Sends the flow-close broadcast and ends the task. It then kills each listed running
          // process other than its own, and kills itself last so that the loop can finish first.
          FlowRunnerService.sendFlowCloseBroadcast(mActivity);
          mActivity.finishAndRemoveTask();
          ActivityManager am = ContextCompat.getSystemService(mActivity.host, ActivityManager.class);
          List<ActivityManager.RunningAppProcessInfo> appPs = am.getRunningAppProcesses();
          for (ActivityManager.RunningAppProcessInfo info : appPs) {
            if (info.pid != android.os.Process.myPid()) {
              android.os.Process.killProcess(info.pid);
            }
          }
          android.os.Process.killProcess(android.os.Process.myPid());
        }
        return true;
      }
    };
    mActivity.addMenuProvider(menuProvider);
  }
  
  /**
   * Service callback stub. It holds the fragment weakly so that the binder does not keep a
   * destroyed fragment alive.
   */
  public static class FlowCallback extends IFlowServiceCallback.Stub {
    /**
     * Checked twice in onMessage: once on the binder thread and again on the UI thread, because
     * the fragment can be released between the two.
     */
    public final WeakReference<TrafficFragment> ownerRef;
    
    public FlowCallback(TrafficFragment owner) {
      ownerRef = new WeakReference<>(owner);
    }
    
    @Override
    public void onStateChanged(int state) {
      
    }
    
    /**
     * Parses the JSON on the calling thread, then updates every text view and the group list on
     * the UI thread. A null parse result resets all fields to placeholders and leaves the list
     * unchanged.
     */
    @Override
    public void onMessage(String json) {
      TrafficFragment owner = ownerRef.get();
      if (owner != null) {
        JSONObject flowInfo = g.a.h.a.a.K(json);
        // runOnUiThread is required because binder callbacks arrive off the main thread and views
        // may only be touched on the main thread.
        owner.mActivity.runOnUiThread(() -> {
          TrafficFragment innerOwner = ownerRef.get();
          if (innerOwner != null) {
            if (flowInfo == null) {
              //更新信息
              innerOwner.trafficText.setText("-");
              innerOwner.packageNameText.setText("未知");
              innerOwner.timeText.setText("未知");
              innerOwner.signinChip.setText("-");
              innerOwner.lossChip.setText("-");
              //更新右侧标签
              innerOwner.trafficSumText.setText("-");
              innerOwner.trafficFreeText.setText("-");
            } else {
              //更新信息
              innerOwner.packageNameText.setText(flowInfo.optString("packageName", "未知"));
              innerOwner.timeText.setText(flowInfo.optString("time", "未知"));
              String trafficStr = flowInfo.optString("traffic");
              // A missing traffic value shows "-". A non-numeric value would make the BigDecimal
              // constructor throw.
              if (trafficStr.isEmpty()) {
                innerOwner.trafficText.setText("-");
              } else if (new BigDecimal(trafficStr).compareTo(new BigDecimal(1024)) > 0) {
                String sizeStr = SizeFormatter.formatShort(trafficStr, 2);
                innerOwner.trafficText.setText(sizeStr);
              } else {
                String sizeStr = SizeFormatter.formatShort(trafficStr, 2);
                SpannableString spanStr = new SpannableString(sizeStr);
                int endIndex = sizeStr.length();
                spanStr.setSpan(new ForegroundColorSpan(-48060), 0, endIndex, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                innerOwner.trafficText.setText(spanStr);
              }
              innerOwner.signinChip.setText(flowInfo.optString("signin", "-"));
              innerOwner.lossChip.setText(flowInfo.optString("loss", "-"));
              //更新右侧标签
              String sumStr = flowInfo.optString("sum");
              // An empty sum shows a fixed label instead of a size.
              if (sumStr.isEmpty()) {
                innerOwner.trafficSumText.setText("联通升级");
              } else {
                String sizeStr = SizeFormatter.formatShort(sumStr, 2);
                innerOwner.trafficSumText.setText(sizeStr);
              }
              innerOwner.trafficFreeText.setText(flowInfo.optString("freeFlow", "-"));
              //填充列表项
              List<ServiceGroup> groups = innerOwner.groups;
              List<ServiceGroup> newGroups = new ArrayList<>(5);
              // Each call reads the old groups only to carry over the selected flags, and appends
              // to newGroups.
              UsageSection.parseSection(flowInfo, "ty", groups, "套餐内流量&流量包", newGroups);
              UsageSection.parseSection(flowInfo, "unshared", groups, "未共享流量", newGroups);
              UsageSection.parseSection(flowInfo, "rzb", groups, "日租宝", newGroups);
              UsageSection.parseSection(flowInfo, "tw", groups, "套餐外流量", newGroups);
              // The ml group is built here instead of by parseSection. Its detail rows hold only a
              // name and a used amount, and the group gets type 1.
              if (flowInfo.has("ml")) {
                JSONObject mlFlowInfo = flowInfo.optJSONObject("ml");
                List<UsageSection> mlDetails = null;
                JSONArray detailArray = mlFlowInfo.optJSONArray("details");
                if (detailArray != null && detailArray.length() > 0) {
                  mlDetails = new ArrayList<>(detailArray.length());
                  for (int x = 0, size = detailArray.length(); x < size; x++) {
                    JSONObject detailObject = detailArray.optJSONObject(x);
                    mlDetails.add(new UsageSection(
                        false,
                        null,
                        null,
                        0,
                        detailObject.optString("feePolicyName"),
                        SizeFormatter.formatLong(detailObject.optString("use"), 2),
                        null,
                        0,
                        null
                    ));
                  }
                }
                // Unlike parseSection, whose groups default to expanded, this group defaults to
                // collapsed when no earlier group with this name is found.
                boolean selected = false;
                for (ServiceGroup s : groups) {
                  if (g.a.h.a.a.w(s.name, "联通公免流量")) {
                    selected = s.selected;
                    break;
                  }
                }
                newGroups.add(new ServiceGroup("联通公免流量", mlFlowInfo.optString("use"), mlDetails, 1, selected));
              }
              // Swaps the contents in place, because the adapter holds this same list instance.
              groups.clear();
              groups.addAll(newGroups);
              innerOwner.adapter.notifyDataSetChanged();
            }
          }
        });
      }
    }
  }
  
  /**
   * One expandable row of the list, holding a section name, its total used string, its detail rows
   * and an expanded flag. Type 1 marks the ml group, and type 0 marks groups from parseSection.
   */
  public static class ServiceGroup {
    public String name;
    public String use; //总已使用
    public List<UsageSection> details;
    public int type;
    public boolean selected;
    
    public ServiceGroup(String name, String use, List<UsageSection> details, int type, boolean selected) {
      // A null name becomes a fixed placeholder, so name matching in the selection carry-over
      // never sees null.
      this.name = name == null ? "未知" : name;
      this.use = use;
      this.details = details;
      this.type = type;
      this.selected = selected;
    }
  }
  
  /**
   * A single member line under a shared usage detail: a label built from the card role and number,
   * plus that card's formatted usage.
   */
  public static class SubCard {
    public String name;
    public String use;
    
    public SubCard(String name, String use) {
      this.name = name;
      this.use = use;
    }
  }
  
  /**
   * One detail row inside a group. It holds the carried-over figures (usedLabel, remainLabel,
   * usedPercent) separately from this month's figures (usageText, remainText, remainPercent), plus
   * an optional member card list.
   */
  public static class UsageSection {
    public boolean carriedOver;
    public String usedLabel;
    public int usedPercent;
    public CharSequence remainLabel;
    public String title;
    public String usageText;
    public CharSequence remainText;
    public int remainPercent;
    public List<SubCard> viceCards;
    
    /**
     * Appends one ServiceGroup to result when flowInfo has sectionName. A missing or empty details
     * array gives a group with null details. Each detail is split into last month's carried-over
     * part and this month's own part. The expanded flag is copied from the matching group in the
     * old list, defaulting to true.
     */
    public static void parseSection(JSONObject flowInfo, String sectionName, List<ServiceGroup> groups, String name, List<ServiceGroup> result) {
      if (flowInfo.has(sectionName)) {
        JSONObject js = flowInfo.optJSONObject(sectionName);
        JSONArray detailArray = js.optJSONArray("details");
        List<UsageSection> mlDetails = null;
        if (detailArray != null) {
          if (detailArray.length() > 0) {
            // Insertion point for limited entries. Each limited entry goes at ++head and others go
            // at the end, so limited entries come first in arrival order. For A unlimited, B
            // limited and C limited the list grows as [A], then [B, A], then [B, C, A].
            int head = -1;
            mlDetails = new ArrayList<>(detailArray.length());
            for (int x = 0, size = detailArray.length(); x < size; x++) {
              JSONObject detailObject = detailArray.optJSONObject(x);
              // A detail counts as carried over only if it has a beforeUse key. In that case the
              // before values are subtracted from this month's figures further down.
              boolean carriedOver = detailObject.has("beforeUse");
              //先格式化上月余量
              BigDecimal beforeRemain = new BigDecimal(detailObject.optString("beforeRemain", "0"));
              BigDecimal beforeTotal = new BigDecimal(detailObject.optString("beforeTotal", "0"));
              BigDecimal beforeUse = new BigDecimal(detailObject.optString("beforeUse", "0"));
              String sizeStr = SizeFormatter.formatLong(beforeRemain, 2);
              CharSequence beforeRemainStr;
              // Remaining amounts of 1024 or less get the highlight span, and larger ones stay
              // plain. The same rule is repeated for this month's remainder below.
              if (beforeRemain.compareTo(new BigDecimal(1024)) > 0) {
                beforeRemainStr = sizeStr;
              } else {
                SpannableString spanStr = new SpannableString(sizeStr);
                int endIndex = sizeStr.length();
                spanStr.setSpan(new ForegroundColorSpan(-48060), 0, endIndex, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                beforeRemainStr = spanStr;
              }
              //上月使用量
              String beforeUseStr = carriedOver ? SizeFormatter.formatLong(beforeUse, 2) : null;
              //转结余量
              CharSequence beforeLimitedStr = carriedOver ? new SpannableStringBuilder("剩余 ").append(beforeRemainStr).append("/共 ").append(SizeFormatter.formatLong(beforeTotal, 2)) : null;
              //转结进度
              int carriedOverPercent = carriedOver ? g.a.h.a.a.h0(detailObject.optString("beforeUse"), detailObject.optString("beforeTotal")).intValue() : 0;
              String title = detailObject.optString("feePolicyName");
              String tab = detailObject.optString("addUpItemName");
              //添加Tab数据
              if (!g.a.h.a.a.I(tab) && !carriedOver) {
                title = new StringBuilder(detailObject.optString("feePolicyName")).append("（").append(detailObject.optString("addUpItemName")).append("）").toString();
              }
              // A missing limited key reads as 0, so such entries count as limited and are placed
              // in the front block.
              boolean isLimited = detailObject.optInt("limited") == 0;
              // The tw and other branches compute the same values. In tw, the used text comes from
              // xexceedvalue, falling back to use, unless the entry is carried over.
              if (sectionName.equals("tw")) {
                String useStr = SizeFormatter.formatLong(carriedOver ? g.a.h.a.a.q0(detailObject.optString("use"), beforeUse) : (sectionName.equals("tw") ? detailObject.optString("xexceedvalue", detailObject.optString("use")) : detailObject.optString("use")), 2);
                BigDecimal r = new BigDecimal(detailObject.optString("remain"));
                // Carried-over entries show only this month's share. For example, remain 3000 with
                // beforeRemain 1000 leaves r = 2000, and total 5000 with beforeTotal 2000 leaves t
                // = 3000.
                r = carriedOver ? r.subtract(beforeRemain) : r;
                BigDecimal t = new BigDecimal(detailObject.optString("total"));
                t = carriedOver ? t.subtract(beforeTotal) : t;
                CharSequence limitedStr = "";
                int limitedPercent = 0;
                // The remaining text and percent are built only when r is not negative and t is
                // non-zero. Otherwise the row keeps an empty text and 0 percent.
                if (r.compareTo(BigDecimal.ZERO) >= 0 && t.compareTo(BigDecimal.ZERO) != 0) {
                  sizeStr = SizeFormatter.formatLong(r, 2);
                  if (r.compareTo(new BigDecimal(1024)) > 0) {
                    limitedStr = sizeStr;
                  } else {
                    SpannableString spanStr = new SpannableString(sizeStr);
                    int endIndex = sizeStr.length();
                    spanStr.setSpan(new ForegroundColorSpan(-48060), 0, endIndex, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    limitedStr = spanStr;
                  }
                  limitedStr = new SpannableStringBuilder("剩余 ").append(limitedStr).append("/共 ").append(SizeFormatter.formatLong(t, 2));
                  limitedPercent = g.a.h.a.a.h0(detailObject.optString("use"), detailObject.optString("total")).intValue();
                }
                List<SubCard> subCards = null;
                // Builds the member list when viceCardlist is present. The card with viceCardflag
                // 1 is inserted at index 0, so it leads the list and the others keep their order
                // after it.
                if (detailObject.has("viceCardlist")) {
                  JSONArray viceCardArray = detailObject.optJSONArray("viceCardlist");
                  subCards = new ArrayList<>(viceCardArray.length());
                  for (int cy = 0; cy < viceCardArray.length(); cy++) {
                    JSONObject cardObject = viceCardArray.optJSONObject(cy);
                    StringBuilder tt = new StringBuilder();
                    boolean isMainCard = cardObject.optInt("viceCardflag") == 1;
                    tt.append(isMainCard ? "主卡" : "副卡").append(g.a.h.a.a.l0(cardObject.optString("usernumber"), 2, 2));
                    if (isMainCard) {
                      subCards.add(0, new SubCard(tt.toString(), SizeFormatter.formatLong(cardObject.optString("use"), 2)));
                    } else {
                      subCards.add(new SubCard(tt.toString(), SizeFormatter.formatLong(cardObject.optString("use"), 2)));
                    }
                  }
                }
                // Both arms build the same section and differ only in position: limited entries go
                // into the front block through head, and others are appended.
                if (isLimited) {
                  UsageSection section = new UsageSection(carriedOver, beforeUseStr, beforeLimitedStr, carriedOverPercent, title, useStr, limitedStr, limitedPercent, subCards);
                  mlDetails.add(++head, section);
                } else {
                  UsageSection section = new UsageSection(carriedOver, beforeUseStr, beforeLimitedStr, carriedOverPercent, title, useStr, limitedStr, limitedPercent, subCards);
                  mlDetails.add(section);
                }
              } else {
                BigDecimal r = new BigDecimal(detailObject.optString("remain"));
                r = carriedOver ? r.subtract(beforeRemain) : r;
                BigDecimal t = new BigDecimal(detailObject.optString("total"));
                t = carriedOver ? t.subtract(beforeTotal) : t;
                CharSequence limitedStr = "";
                int limitedPercent = 0;
                if (r.compareTo(BigDecimal.ZERO) >= 0 && t.compareTo(BigDecimal.ZERO) != 0) {
                  sizeStr = SizeFormatter.formatLong(r, 2);
                  if (r.compareTo(new BigDecimal(1024)) > 0) {
                    limitedStr = sizeStr;
                  } else {
                    SpannableString spanStr = new SpannableString(sizeStr);
                    int endIndex = sizeStr.length();
                    spanStr.setSpan(new ForegroundColorSpan(-48060), 0, endIndex, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    limitedStr = spanStr;
                  }
                  limitedStr = new SpannableStringBuilder("剩余 ").append(limitedStr).append("/共 ").append(SizeFormatter.formatLong(t, 2));
                  limitedPercent = g.a.h.a.a.h0(detailObject.optString("use"), detailObject.optString("total")).intValue();
                }
                // Outside tw, the used text is use minus the carried-over use for carried-over
                // entries, and plain use otherwise. Computed after the remainder here but with the
                // same result as in the tw branch.
                String useStr = SizeFormatter.formatLong(carriedOver ? g.a.h.a.a.q0(detailObject.optString("use"), beforeUse) : (sectionName.equals("tw") ? detailObject.optString("xexceedvalue", detailObject.optString("use")) : detailObject.optString("use")), 2);
                List<SubCard> subCards = null;
                if (detailObject.has("viceCardlist")) {
                  JSONArray viceCardArray = detailObject.optJSONArray("viceCardlist");
                  subCards = new ArrayList<>(viceCardArray.length());
                  for (int cy = 0; cy < viceCardArray.length(); cy++) {
                    JSONObject cardObject = viceCardArray.optJSONObject(cy);
                    StringBuilder tt = new StringBuilder();
                    boolean isMainCard = cardObject.optInt("viceCardflag") == 1;
                    tt.append(isMainCard ? "主卡" : "副卡").append(g.a.h.a.a.l0(cardObject.optString("usernumber"), 2, 2));
                    if (isMainCard) {
                      subCards.add(0, new SubCard(tt.toString(), SizeFormatter.formatLong(cardObject.optString("use"), 2)));
                    } else {
                      subCards.add(new SubCard(tt.toString(), SizeFormatter.formatLong(cardObject.optString("use"), 2)));
                    }
                  }
                }
                if (isLimited) {
                  UsageSection section = new UsageSection(carriedOver, beforeUseStr, beforeLimitedStr, carriedOverPercent, title, useStr, limitedStr, limitedPercent, subCards);
                  mlDetails.add(++head, section);
                } else {
                  UsageSection section = new UsageSection(carriedOver, beforeUseStr, beforeLimitedStr, carriedOverPercent, title, useStr, limitedStr, limitedPercent, subCards);
                  mlDetails.add(section);
                }
              }
            }
          }
        }
        // Defaults to expanded for a section seen for the first time. An existing group with a
        // matching name keeps its previous flag.
        boolean selected = true;
        for (ServiceGroup s : groups) {
          if (g.a.h.a.a.w(s.name, name)) {
            selected = s.selected;
            break;
          }
        }
        // The group's headline used value is the section-level use string, while each detail shows
        // its own split figures.
        result.add(new ServiceGroup(name, js.optString("use"), mlDetails, 0, selected));
      }
    }
    
    /**
     * The parameter order differs from the field order: remainLabel comes third and usedPercent
     * fourth, so callers must pass the carried-over text before its percent.
     */
    public UsageSection(boolean carriedOver, String usedLabel, CharSequence remainLabel, int usedPercent, String title, String usageText, CharSequence remainText, int remainPercent, List<SubCard> viceCards) {
      this.carriedOver = carriedOver;
      this.usedLabel = usedLabel;
      this.remainLabel = remainLabel;
      this.usedPercent = usedPercent;
      // Carried-over rows get a fixed suffix on the title, so they can be told apart from this
      // month's rows with the same name.
      this.title = carriedOver ? title + "（上月转结限本月使用）" : title;
      this.usageText = usageText;
      this.remainText = remainText;
      this.remainPercent = remainPercent;
      this.viceCards = viceCards;
    }
  }
}
