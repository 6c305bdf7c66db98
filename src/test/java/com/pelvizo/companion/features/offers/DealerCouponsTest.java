package com.pelvizo.companion.features.offers;

import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.pelvizo.companion.AppTestSupport;
import com.pelvizo.companion.R;
import com.pelvizo.companion.features.main.MainActivity;
import com.pelvizo.companion.views.ActionSheetDealerDetailsForCoupon;
import com.pelvizo.companion.views.NavigationBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DealerCouponsTest {

    @Test
    public void showsADealersCoupons() {
        AppTestSupport.signIn("alex.rivera@example.com", "Drive2024!");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ViewGroup content = main.findViewById(R.id.ll_activity_content);
        ((NavigationBar) content.getChildAt(content.getChildCount() - 1)).getTabs().get(3).performClick();
        // the tab asks for the location first; the person declines
        ShadowActivity.PermissionsRequest request = shadowOf(main).getLastRequestedPermission();
        main.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{-1, -1});
        AppTestSupport.runUntil(() -> main.findViewById(R.id.offers_search_edit_text) != null, 2000);

        EditText search = main.findViewById(R.id.offers_search_edit_text);
        search.setText("48226");
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        assertTrue(AppTestSupport.runUntil(() -> AppTestSupport.visibleTexts(main).toString().contains("Lakeside Motors"), 10000));
        RecyclerView dealers = main.findViewById(R.id.offers_dealer_list);
        dealers.getChildAt(0).performClick();
        ActionSheetDealerDetailsForCoupon sheet = main.findViewById(R.id.offers_dealer_details_sheet);
        assertTrue(AppTestSupport.runUntil(() -> sheet.mCouponList.getAdapter().getItemCount() == 2, 10000));
        // the coupon rows as the sheet's list draws them
        RecyclerView.Adapter adapter = sheet.mCouponList.getAdapter();
        RecyclerView.ViewHolder row = adapter.createViewHolder(sheet.mCouponList, adapter.getItemViewType(0));
        adapter.bindViewHolder(row, 0);
        ArrayList<View> found = new ArrayList<>();
        row.itemView.findViewsWithText(found, "Oil change and tire rotation", View.FIND_VIEWS_WITH_TEXT);
        assertFalse(found.isEmpty());
    }
}
