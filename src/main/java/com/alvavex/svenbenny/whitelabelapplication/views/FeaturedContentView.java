package com.alvavex.svenbenny.whitelabelapplication.views;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.alvavex.svenbenny.whitelabelapplication.ProductInfo;
import com.alvavex.svenbenny.whitelabelapplication.adapters.FeaturedImagePagerAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * The library's featured product in the list header: its cover and preview images as pages of a
 * FeaturedContentViewPager. A click listener set on this view is handed to every page's image.
 */
public class FeaturedContentView extends FrameLayout {
    private final FeaturedContentViewPager pager;
    private final FeaturedImagePagerAdapter adapter = new FeaturedImagePagerAdapter();
    private ProductInfo product;

    public FeaturedContentView(Context context, AttributeSet attrs) {
        super(context, attrs);
        pager = new FeaturedContentViewPager(context);
        addView(pager, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        pager.setAdapter(adapter);
    }

    public ProductInfo getProduct() {
        return product;
    }

    public void setProduct(ProductInfo product) {
        this.product = product;
    }

    @Override
    public void setOnClickListener(OnClickListener listener) {
        adapter.clickListener = listener;
        adapter.notifyDataSetChanged();
    }

    /** Shows the product set last: the cover first, then its image URLs. */
    public void refresh() {
        List<String> urls = new ArrayList<>();
        if (product != null) {
            if (!TextUtils.isEmpty(product.getCoverUrl())) {
                urls.add(product.getCoverUrl());
            }
            if (product.getImageUrls() != null) {
                urls.addAll(product.getImageUrls());
            }
        }
        adapter.productInfo = product;
        adapter.pageUrls = urls;
        adapter.notifyDataSetChanged();
    }
}
