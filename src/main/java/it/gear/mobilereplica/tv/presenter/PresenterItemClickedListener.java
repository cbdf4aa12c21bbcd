/*
 * Handles clicks on cards in the TV browse rows and opens the matching screen or action. Product
 * cards with more than one issue start a background level-2 load; single-issue products and plain
 * issues open TVDetailViewActivity through goToDetailView. Settings cards are told apart by their
 * title and start login/logout, trigger the refresh listener, or show a localized info or license
 * page in a web view. Before a detail opens from a product, goToDetailView writes
 * DataHolder.relatedProduct, which it looks up in DataHolder.mEdicolaProducts.
 */
package it.gear.mobilereplica.tv.presenter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcelable;

import androidx.core.app.ActivityOptionsCompat;
import androidx.leanback.widget.ImageCardView;
import androidx.leanback.widget.OnItemViewClickedListener;
import androidx.leanback.widget.Presenter;
import androidx.leanback.widget.Row;
import androidx.leanback.widget.RowPresenter;

import it.gear.mobilereplica.base.R;
import it.gear.mobilereplica.model.AbstractProduct;
import it.gear.mobilereplica.model.Issue;
import it.gear.mobilereplica.model.Product;
import it.gear.mobilereplica.tasks.LoadEdicolaLevel2Task;
import it.gear.mobilereplica.tv.Utils;
import it.gear.mobilereplica.tv.activities.AuthenticationActivity;
import it.gear.mobilereplica.tv.activities.TVDetailViewActivity;
import it.gear.mobilereplica.tv.activities.TVMainActivity;
import it.gear.mobilereplica.utils.Common;
import it.gear.mobilereplica.utils.DataHolder;
import it.gear.mobilereplica.utils.MRConstants;

import java.util.Locale;

public class PresenterItemClickedListener implements OnItemViewClickedListener {

    /**
     * Called when the refresh settings card is clicked; with a null listener that click does
     * nothing.
     */
    public interface RefreshContentListener{
        void onRefreshContent();
    }


    /**
     * Used to start activities and read resources; the transition code casts it to Activity, so it
     * must be an Activity.
     */
    private Context mContext;
    private RefreshContentListener mRefreshContentListener;


    public PresenterItemClickedListener(Context context, RefreshContentListener listener){
        this.mContext = context;
        this.mRefreshContentListener = listener;
    }


    /**
     * Returns the first product in the shared product list whose code equals sourceProductCode and
     * that has more than one issue. It returns null when the code is null or nothing matches, so a
     * product with exactly one issue never counts as related.
     */
    public Product hasRelatedProduct(String sourceProductCode){
        for(Product product : DataHolder.mEdicolaProducts){
            if(sourceProductCode != null && product.getProductCode() != null &&
                    product.getProductCode().equals(sourceProductCode) && product.getIssuesCount() > 1)
                return product;
        }
        return null;
    }


    @Override
    public void onItemClicked(Presenter.ViewHolder itemViewHolder, Object item,
                              RowPresenter.ViewHolder rowViewHolder, Row row) {

        // Placeholder cards stand in for content that is not yet loaded, so clicks on them are
        // ignored.
        if(item instanceof AbstractProduct && ((AbstractProduct) item).getDetailStatus() ==
                AbstractProduct.DetailStatus.PLACEHOLDER){
            return;
        }

        if(item instanceof Product){
            Product product = (Product) item;

            // Products with several issues open no screen here; the task loads the second level
            // with loadAllLevels set to true.
            if(product.getIssuesCount() > 1){
                boolean loadAllLevels = true;
                new LoadEdicolaLevel2Task(mContext, product, null, loadAllLevels)
                        .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

            }else{

                if(product.isDownloaded()) {

                    // With first-level issue loading on, the detail issue may lack a cover, so it
                    // gets the product's cover before it is shown.
                    if (mContext.getResources().getBoolean(R.bool.load_issue_first_level)) {
                        if (product.getProductDetails().getCover() == null) {
                            product.getProductDetails().setCover(product.getCover());
                        }
                    }

                    goToDetailView(itemViewHolder, product.getProductDetails(), true, null);

                }else {

                    // For a product that is not downloaded, the detail screen needs an Issue. It
                    // either reuses the product's own details or builds one from product fields.
                    Issue issue = new Issue();

                    if(mContext.getResources().getBoolean(R.bool.load_issue_first_level) &&
                            product.getProductDetails() != null){
                        issue = product.getProductDetails();
                        // The product's cover always replaces the detail issue's cover in this
                        // branch, unlike the downloaded branch, which fills it only when it is
                        // missing.
                        issue.setCover(product.getCover());

                    }else{

                        issue.setAlreadyDownloaded(false);
                        issue.setProdTitle(product.getProductTitle());
                        issue.setCover(product.getCover());
                        issue.setBackgroundUrl(product.getBackgroundUrl());
                        // Render style and description come from the last issue, so getLastIssue()
                        // must not be null on this path.
                        issue.setRenderStyle(product.getLastIssue().getRenderStyle());
                        issue.setDescription(product.getLastIssue().getDescription());
                        issue.setProdCode(product.getProductCode());
                        issue.setCategory(product.getCategory());
                        issue.setProdCRC(product.getCrc());
                    }

                    // Only this path passes the product's issues URL; the other calls pass null
                    // for it.
                    goToDetailView(itemViewHolder, issue, true, product.getIssuesUrl());
                }
            }

        }else if(item instanceof Issue){

            // Issues clicked directly are not from a product source, so no related product lookup
            // happens.
            goToDetailView(itemViewHolder, (Issue) item, false, null);

        }else if(item instanceof ConfigCard){

            String currentCardTitle = ((ConfigCard) item).getTitle();

            if(currentCardTitle.equals(TVMainActivity.LOGIN_ACTION) || currentCardTitle.equals(TVMainActivity.LOGOUT_ACTION)){

                Intent intent = new Intent(mContext, AuthenticationActivity.class);
                // The "Logout" extra is true only for the logout card, so one activity serves both
                // actions.
                intent.putExtra("Logout", currentCardTitle.equals(TVMainActivity.LOGOUT_ACTION));
                Bundle options = ActivityOptionsCompat.makeSceneTransitionAnimation((Activity) mContext).toBundle();
                mContext.startActivity(intent, options);

            }else if(currentCardTitle.equals(TVMainActivity.REFRESH_ACTION) && mRefreshContentListener != null){

                mRefreshContentListener.onRefreshContent();

            }else if(currentCardTitle.equals(TVMainActivity.INFORMATION_ACTION)){

                String infoUrl;
                // The page depends on whether the app runs direct-to-TV and on the device
                // language. For example, language "it" picks the Italian URL, and any other
                // language, such as "en" or "de", picks the English one.
                if(!Common.isDirectToTV(mContext)){
                    infoUrl = Locale.getDefault().getLanguage().equalsIgnoreCase("it") ?
                            MRConstants.ABOUT_US_IT : MRConstants.ABOUT_US_EN;
                }else{
                    infoUrl = Locale.getDefault().getLanguage().equalsIgnoreCase("it") ?
                            MRConstants.ABOUT_US_IT_TV : MRConstants.ABOUT_US_EN_TV;
                }

                Utils.showWebView(mContext, infoUrl, mContext.getString(R.string.about));

            }else if(currentCardTitle.equals(TVMainActivity.COPYRIGHT_ACTION)){

                String licenseUrl;
                // Uses the same choice as the info page: TV or non-TV variant, Italian only for
                // language "it", English otherwise.
                if(!Common.isDirectToTV(mContext)){
                    licenseUrl = Locale.getDefault().getLanguage().equalsIgnoreCase("it") ?
                            MRConstants.LICENSE_IT : MRConstants.LICENSE_EN;
                }else{
                    licenseUrl = Locale.getDefault().getLanguage().equalsIgnoreCase("it") ?
                            MRConstants.LICENSE_IT_TV : MRConstants.LICENSE_EN_TV;
                }

                Utils.showWebView(mContext, licenseUrl, mContext.getString(R.string.app_name));

            }else if(currentCardTitle.equals(TVMainActivity.INFORMATION_ACTION)){

                String infoUrl = Locale.getDefault().getLanguage().equalsIgnoreCase("it") ?
                        MRConstants.ABOUT_US_IT : MRConstants.ABOUT_US_EN;
                Utils.showWebView(mContext, infoUrl, mContext.getString(R.string.about));

            }else if(currentCardTitle.equals(TVMainActivity.COPYRIGHT_ACTION)){

                String licenseUrl = Locale.getDefault().getLanguage().equalsIgnoreCase("it") ?
                        MRConstants.LICENSE_IT : MRConstants.LICENSE_EN;
                Utils.showWebView(mContext, licenseUrl, mContext.getString(R.string.about));
            }

        }
    }

    /**
     * Builds the detail intent and starts it. isFromSource marks that the issue came from a
     * product card, and issuesUrl may be null.
     */
    private void goToDetailView(Presenter.ViewHolder viewHolder, Issue itemDetail, boolean isFromSource,
                                String issuesUrl){

        Intent intent = new Intent(mContext, TVDetailViewActivity.class);

        // The Issue is passed as a Parcelable extra, so Issue must implement Parcelable or this
        // cast throws.
        intent.putExtra("Issue", (Parcelable) itemDetail);
        intent.putExtra("Source", isFromSource);
        intent.putExtra("IssuesUrl", issuesUrl);

        if(isFromSource){
            // This overwrites the shared DataHolder.relatedProduct on every product-sourced
            // navigation, possibly with null. The extra is added only when a related product
            // exists.
            DataHolder.relatedProduct = hasRelatedProduct(itemDetail.getProdCode());
            if(DataHolder.relatedProduct != null){
                intent.putExtra("Load_related_issues", true);
            }
        }

        // The card's main image is the shared element, so the view holder's view must be an
        // ImageCardView.
        Bundle options = ActivityOptionsCompat.makeSceneTransitionAnimation((Activity) mContext,
                ((ImageCardView) viewHolder.view).getMainImageView(),
                "Issue_shared_element").toBundle();

        // On Fire TV the activity starts without the transition options.
        if(!Common.isFireTV(mContext)) {
            mContext.startActivity(intent, options);

        }else{
            mContext.startActivity(intent);
        }
    }


}
