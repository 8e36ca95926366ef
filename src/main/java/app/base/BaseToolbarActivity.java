/*
 * Sets up an activity whose layout holds a toolbar, used as the support action bar, and a content
 * frame that subclasses fill. onCreate sets the layout and gives the toolbar the activity title.
 * It then asks createContentView for the subclass view and hands it to onContentViewCreated only
 * if it is non-null; both hooks do nothing by default. Title changes are copied onto the toolbar,
 * and the overflow menu is made to show icons.
 */
package app.base;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.widget.Toolbar;

import com.valderex.ts.R;

import java.lang.reflect.Method;

/**
 * 带有工具栏的页面的基类
 *
 */
public abstract class BaseToolbarActivity extends BaseActivity {

    public Toolbar toolbar;

    public FrameLayout contentFrame;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The layout has to be set before the toolbar and content frame are looked up, so that
        // findViewById can find them.
        setContentView(R.layout.activity_base_toolbar);

        toolbar = findViewById(R.id.toolbar);
        // 工具栏
        toolbar.setTitle(getTitle());

        // 把工具栏作为appcompat风格
        setSupportActionBar(toolbar);

        // The returned view is not added to contentFrame here; it is only passed on, so a subclass
        // must attach it itself.
        contentFrame = findViewById(R.id.content);
        // 创建子Activity的View内容
        View contentView = createContentView(getLayoutInflater(), contentFrame, savedInstanceState);
        // 创建ContentView后的操作
        if (contentView != null) {
            onContentViewCreated(contentView, savedInstanceState);
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // 通过反射让溢出菜单显示图标
        if (menu != null && menu.getClass() == MenuBuilder.class) {
            try {
                Method m = menu.getClass().getDeclaredMethod("setOptionalIconsVisible", Boolean.TYPE);
                m.setAccessible(true);
                m.invoke(menu, Boolean.TRUE);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        super.onPrepareOptionsMenu(menu);
        // Returning true keeps the menu shown, whatever the super call returned.
        return true;
    }

    /**
     * 创建添加到View层的内容视图
     *
     * @param inflater 子view的inflater
     * @param parent   子view的父节点(root)
     * @return 要添加的view
     */
    public View createContentView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        return null;
    }

    /**
     * 当ContentView加载到Activity后的操作
     * @param contentView 主View实例
     */
    public void onContentViewCreated(View contentView, Bundle savedInstanceState) {

    }

    @Override
    public void setTitle(int titleId) {
        super.setTitle(titleId);
        // Relies on toolbar having been set in onCreate; before that, this line would meet a null
        // toolbar.
        toolbar.setTitle(titleId);
    }

    @Override
    public void setTitle(CharSequence title) {
        super.setTitle(title);
        toolbar.setTitle(title);
    }
}
