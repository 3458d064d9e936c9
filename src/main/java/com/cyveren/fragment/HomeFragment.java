/*
 * Builds the home screen: a search box that opens the search activity, and two tabs that switch
 * between a recipe list page and a blog page sharing one container. A tab is switched by showing
 * one page and hiding the other in a single transaction on the activity's fragment manager.
 * focusIndex remembers the selected tab, so a repeat tap on the left tab toggles a popup that sets
 * time or hot order on the recipe page through refreshOrder. In onViewCreated the popup is built
 * before the tab handlers can run, and the pages are added before the first show/hide transaction
 * reads them.
 */
package com.cyveren.fragment;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.cyveren.baking.App;
import com.cyveren.baking.R;
import com.cyveren.baking.SearchRecipeActivity;
import com.cyveren.lib.util.Tools;
import com.cyveren.recipeframe.common.Common;
import com.cyveren.recipeframe.common.SystemSetting;
import com.cyveren.recipeframe.repository.RecipeRespository;

import java.util.ArrayList;

public class HomeFragment extends Fragment {

    /**
     * Layout inflated for the order popup; it holds the time and hot buttons and their labels.
     */
    private View menuView;

    /**
     * Created in initPopupView, so it is null until onViewCreated has run; hidePopupView and both
     * tab handlers depend on it.
     */
    public PopupWindow menuPopup;

    /**
     * Tab indices into drawables and pages: 0 is the left recipe tab and 1 the right blog tab.
     * They also index selecteds and arrowSelecteds, where 0 picks the normal look and 1 the
     * pressed look.
     */
    private final int typeLeftAccount = 0;
    private final int typeRightAccount = 1;

    /**
     * Starts on the left tab to match the first transaction, which shows the recipe page, so the
     * very first tap on the left tab already toggles the popup.
     */
    private int focusIndex = 0;

    /**
     * Order codes handed to HomePageRecipeFragment through setArgument and refreshOrder, which
     * pass them on as orderType in the search request.
     */
    private final int RECIPE_HOT_ORDER = 0;
    private final int RECIPE_TIME_ORDER = 1;


    private HomePageRecipeFragment recipeFragment;

    /**
     * One title per tab; the setup loop writes title i into the text view named by
     * drawables[i][1].
     */
    private final String[] SEGMENT_TITLE = { "烘焙配方", "烘焙课程" };
    /**
     * Tab background by state: index 0 is the normal colour, index 1 the pressed drawable.
     */
    private final int[] selecteds = { R.color.tab_bg_normal, R.drawable.select_press };
    private final int[] arrowSelecteds = { R.drawable.select_arrow_normal, R.drawable.select_arrow_press };

    /**
     * One row of view ids per tab: layout, text and, for the left tab only, its arrow. The right
     * row has no third entry, so index 2 is read only for the left tab.
     */
    private final int[][] drawables = { { R.id.left_layout, R.id.left_text, R.id.left_arrow },
            { R.id.right_layout, R.id.right_text } };

    /**
     * Filled by addPages; its order must match the tab indices.
     */
    private ArrayList<Fragment> pages = new ArrayList<Fragment>();
    /**
     * Tags under which the pages are added, so pages left from an earlier view can be found and
     * removed.
     */
    private final String[] PAGE_TAGS = { "home_page_recipe", "home_page_blog" };

    private LinearLayout searchBtn;
    private EditText searchText;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with no parent, so the root's layout attributes are not resolved against the
        // container.
        return inflater.inflate(R.layout.f_home, null);
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // On the home screen the search bar takes the place of the back button and the plain title
        // bar.
        view.findViewById(R.id.btn_back).setVisibility(View.GONE);
        view.findViewById(R.id.search_title_layout).setVisibility(View.VISIBLE);

        view.findViewById(R.id.title_bar).setVisibility(View.GONE);

        searchText = (EditText) view.findViewById(R.id.search_edittext);
        searchBtn = (LinearLayout) view.findViewById(R.id.search_btn);
        searchBtn.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                hidePopupView();
                // Trimmed first, so input made only of spaces counts as empty and only shows the
                // toast.
                String query = searchText.getEditableText().toString().trim();
                if (Tools.isEmptyString(query)) {
                    Common.showToast(getActivity(), "请输入搜索内容", Toast.LENGTH_SHORT);
                } else {
                    // The keyboard is closed before the search screen starts; the query reaches it
                    // under "keyword".
                    hideSoftInput();
                    Intent it = new Intent(getActivity().getApplicationContext(), SearchRecipeActivity.class);
                    it.putExtra("keyword", query);
                    HomeFragment.this.startActivity(it);
                }
            }
        });


        for (int i = 0; i < SEGMENT_TITLE.length; i++) {
            TextView textview = (TextView) view.findViewById(drawables[i][1]);
            textview.setText(SEGMENT_TITLE[i]);
        }

        // Must run before the tab listeners are set, since their clicks use menuPopup.
        initPopupView();

        view.findViewById(R.id.left_layout).setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Left tab selected: its layout gets the pressed background and its arrow the
                // pressed image, the right layout goes back to normal, and the recipe page is
                // shown while the blog page is hidden.
                LinearLayout layout = ((LinearLayout) view.findViewById(drawables[typeLeftAccount][0]));
                layout.setBackgroundDrawable(getResources().getDrawable(selecteds[typeRightAccount]));
                ((ImageView) view.findViewById(drawables[typeLeftAccount][2]))
                        .setImageResource(arrowSelecteds[typeRightAccount]);
                // Showing and hiding go in one transaction so both pages switch together.
                FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager()
                        .beginTransaction();
                fragmentTransaction.show(pages.get(typeLeftAccount));
                layout = ((LinearLayout) view.findViewById(drawables[typeRightAccount][0]));
                layout.setBackgroundDrawable(getResources().getDrawable(selecteds[typeLeftAccount]));
                fragmentTransaction.hide(pages.get(typeRightAccount));
                fragmentTransaction.commit();

                // A second tap on the already selected left tab toggles the order menu
                if (focusIndex == typeLeftAccount) {

                    if (!menuPopup.isShowing()) {
                        int[] loc = new int[2];
                        // showAsDropDown treats the x offset as relative to the anchor's left
                        // edge, so passing the anchor's screen x shifts the popup by that much
                        // again; with the tab at screen x 0 the popup lines up with the tab.
                        v.getLocationOnScreen(loc);
                        menuPopup.showAsDropDown(v, loc[0], 0);
                    } else {
                        menuPopup.dismiss();
                    }

                }
                // Set only after the check, so a tap that comes from the right tab just selects
                // the left tab and the next tap toggles the popup.
                focusIndex = typeLeftAccount;
            }
        });
        view.findViewById(R.id.right_layout).setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Right tab selected: the popup closes, the right layout is painted pressed, the
                // left layout and arrow go back to normal, and the blog page is shown while the
                // recipe page is hidden.
                hidePopupView();
                LinearLayout layout = ((LinearLayout) view.findViewById(drawables[typeRightAccount][0]));
                layout.setBackgroundDrawable(getResources().getDrawable(selecteds[typeRightAccount]));
                FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager()
                        .beginTransaction();
                fragmentTransaction.show(pages.get(typeRightAccount));

                layout = ((LinearLayout) view.findViewById(drawables[typeLeftAccount][0]));
                layout.setBackgroundDrawable(getResources().getDrawable(selecteds[typeLeftAccount]));
                ((ImageView) view.findViewById(drawables[typeLeftAccount][2]))
                        .setImageResource(arrowSelecteds[typeLeftAccount]);
                fragmentTransaction.hide(pages.get(typeLeftAccount));
                fragmentTransaction.commit();
                // With focus on the right tab, the next left tap only selects and does not open
                // the popup.
                focusIndex = typeRightAccount;
            }
        });

        addPages();
        // Initial state is recipe page shown and blog page hidden, in line with focusIndex 0.
        FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();

        fragmentTransaction.show(pages.get(typeLeftAccount));
        fragmentTransaction.hide(pages.get(typeRightAccount));

        fragmentTransaction.commit();

        // When the repository holds old favourites and the settings still ask for a sync, a notice
        // that cannot be cancelled is shown with one button that only closes it; with no old
        // favourites the sync flag is set through setSynUserCollects.
        if (RecipeRespository.getInstance(getActivity().getApplicationContext()).hasOldFavor()) {
            if (SystemSetting.getInstance(getActivity()).needSynUserCollects()) {
                new AlertDialog.Builder(getActivity()).setMessage("在更多中可以找回那些年失去的收藏了！").setTitle("提示").setCancelable(false)
                        .setPositiveButton("知道了", null).create().show();
            }
        } else {
            SystemSetting.getInstance(App.app.getApplicationContext()).setSynUserCollects();
        }

    }

    /**
     * Adds both pages to the same container. The order of the list must match typeLeftAccount and
     * typeRightAccount, because the tab handlers use those values to index pages. The pages of an
     * earlier view, kept by the activity's manager or restored with the activity, are removed first.
     */
    private void addPages() {
        // Cleared so a recreated view does not add a second pair and push the blog page past index
        // 1.
        pages.clear();

        recipeFragment = new HomePageRecipeFragment();
        HomePageBlogFragment blogFragment = new HomePageBlogFragment();
        // The list starts ordered by time.
        recipeFragment.setArgument(RECIPE_TIME_ORDER);
        pages.add(recipeFragment);
        pages.add(blogFragment);

        FragmentManager fm = getActivity().getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fm.beginTransaction();
        // Old pages are removed and the new ones added in the same transaction, so the container
        // ends up with one page per tag.
        for (String tag : PAGE_TAGS) {
            if (fm.findFragmentByTag(tag) != null) {
                fragmentTransaction.remove(fm.findFragmentByTag(tag));
            }
        }
        fragmentTransaction.add(R.id.recipe_fragment_container, recipeFragment, PAGE_TAGS[0]);
        fragmentTransaction.add(R.id.recipe_fragment_container, blogFragment, PAGE_TAGS[1]);
        fragmentTransaction.commit();
    }

    /**
     * Builds the popup at wrap-content size; its two buttons act as a pair, where the tapped one
     * gets the select_tab background and white text and the other goes transparent with deep gray
     * text, then the recipe page reloads in the chosen order and the popup closes.
     */
    private void initPopupView() {
        menuView = View.inflate(getActivity().getApplicationContext(), R.layout.v_popup_search_menu, null);

        // The last argument makes the popup non-focusable.
        menuPopup = new PopupWindow(menuView, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, false);

        final View choseNew = menuView.findViewById(R.id.chose_new_button);
        final View choseHot = menuView.findViewById(R.id.chose_hot_button);
        final TextView choseNewText = (TextView) menuView.findViewById(R.id.chose_new_text);
        final TextView choseHotText = (TextView) menuView.findViewById(R.id.chose_hot_text);

        choseNew.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                choseHot.setBackgroundResource(R.drawable.transparent);
                choseNew.setBackgroundResource(R.drawable.select_tab);
                choseNewText.setTextColor(getResources().getColor(R.color.white));
                choseHotText.setTextColor(getResources().getColor(R.color.deep_gray));
                // recipeFragment is set by addPages later in onViewCreated; a click can only come
                // after that method has finished.
                recipeFragment.refreshOrder(RECIPE_TIME_ORDER);
                menuPopup.dismiss();
            }
        });

        choseHot.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                choseHot.setBackgroundResource(R.drawable.select_tab);
                choseNew.setBackgroundResource(R.drawable.transparent);
                choseNewText.setTextColor(getResources().getColor(R.color.deep_gray));
                choseHotText.setTextColor(getResources().getColor(R.color.white));
                recipeFragment.refreshOrder(RECIPE_HOT_ORDER);
                menuPopup.dismiss();
            }
        });
    }

    /**
     * Public so the recipe page can close the popup while its list scrolls; it does nothing when
     * the popup is hidden, but needs initPopupView to have run.
     */
    public void hidePopupView() {

        if (menuPopup.isShowing()) {
            menuPopup.dismiss();
        }
    }

    private void hideSoftInput() {
        InputMethodManager manager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        // Hides the keyboard through the search field's window token, with no flags.
        manager.hideSoftInputFromWindow(searchText.getWindowToken(), 0);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Closes the popup so it does not stay on screen after this fragment's view is gone.
        hidePopupView();
    }

}
