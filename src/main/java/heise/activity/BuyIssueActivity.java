/*
 * Shows a purchase screen for one issue and buys it through Play Billing. onCreate fills the views
 * from the issue and local HTML files, then connects the billing client; once connected it queries
 * the issue's in-app product, and the details travel over EventBus to the main thread, where they
 * fill the price and reveal the buy button. A buy click launches the billing flow,
 * onPurchasesUpdated hands each purchase to PurchaseVerifier, and its OnPurchaseVerified event
 * moves the screen to success or error. The state field decides which cards adjustVisibility shows
 * and is saved across recreation with productId and isInfoExpanded.
 */
package heise.activity;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.core.content.FileProvider;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.evernote.android.state.State;
import com.github.rahatarmanahmed.cpv.CircularProgressView;
import com.google.common.base.Charsets;
import com.google.common.base.Joiner;
import com.google.common.base.Optional;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.io.Files;

import de.heise.ct.magazin.R;

import heise.content.PurchaseVerifier;
import heise.content.URIUtils;
import heise.model.json.Issue;
import heise.utils.Event;
import heise.utils.Utils;
import heise.view.FixedAspectImageView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import timber.log.Timber;

public class BuyIssueActivity extends BasicContentActivity {

  /**
   * Screen states read by adjustVisibility: 0 shows the issue, info and buttons, 1 only the
   * spinner, 2 the success card with close button, 3 the error card with its retry button.
   */
  private static final int STATE_PRE_PURCHASE = 0;
  private static final int STATE_PROGRESS = 1;
  private static final int STATE_POST_PURCHASE = 2;
  private static final int STATE_POST_PURCHASE_ERROR = 3;

  @BindView(R.id.toolbar) Toolbar toolbar;

  @BindView(R.id.buy_issue_card) CardView issueCard;
  @BindView(R.id.buy_issue_cover) FixedAspectImageView cover;
  @BindView(R.id.buy_issue_title) TextView title;
  @BindView(R.id.buy_issue_mode) TextView mode;
  @BindView(R.id.buy_issue_iso_download) TextView isoDownload;
  @BindView(R.id.buy_issue_price_total) TextView price;
  @BindView(R.id.buy_issue_price_total_label) TextView priceLabel;
  @BindView(R.id.buy_issue_price_info) TextView priceInfo;
  @BindView(R.id.buy_issue_price_asterisk) TextView priceAsterisk;
  @BindView(R.id.buy_issue_tos) TextView tos;

  @BindView(R.id.buy_issue_info_title_container) View infoContainer;
  @BindView(R.id.buy_issue_info_card) CardView infoCard;
  @BindView(R.id.buy_issue_info_expand_icon) ImageView expandIcon;
  @BindView(R.id.buy_issue_info_text) TextView infoText;

  @BindView(R.id.buy_issue_buy_button) Button buyButton;
  @BindView(R.id.buy_issue_abo_button) Button aboButton;
  @BindView(R.id.buy_issue_error_card) CardView errorCard;

  @BindView(R.id.buy_issue_post_card) CardView postPurchaseCard;
  @BindView(R.id.buy_issue_post_text) TextView postPurchaseText;
  @BindView(R.id.buy_issue_post_pdf_button) TextView postPurchasePdfButton;
  @BindView(R.id.buy_issue_close_button) Button closeButton;

  @BindView(R.id.buy_issue_progress) CircularProgressView progress;

  private String issueId;
  private Issue issue;

  /**
   * Created in initializeBillingClient and ended in onDestroy; also passed to PurchaseVerifier for
   * verification.
   */
  private BillingClient billingClient;

  /**
   * Store details of the issue's product; null until they have been received.
   */
  private ProductDetails productDetails;

  /**
   * Set from the issue in onCreate and compared with the product id of every OnPurchaseVerified
   * event, so events for other products are ignored.
   */
  @State String productId;
  @State boolean isInfoExpanded;
  /**
   * Saved so a recreated screen keeps showing the spinner or result instead of falling back to the
   * purchase view.
   */
  @State int state = STATE_PRE_PURCHASE;

  /**
   * The extra key must match the one onCreate reads; the id must name an issue the application
   * knows, since onCreate uses the looked-up issue directly.
   */
  public static Intent createIntent(Context context, String issueId) {
    Intent intent = new Intent(context, BuyIssueActivity.class);
    intent.putExtra("issueId", issueId);
    return intent;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_buy_issue);
    ButterKnife.bind(this);
    initActionBar(toolbar);
    setActionBarTitle(R.string.buy_issue_title);

    // Everything below reads from this issue, including the product id used for the billing query.
    issueId = getIntent().getStringExtra("issueId");
    issue = application.getIssue(issueId);
    productId = issue.getProductId();

    title.setText(issue.getFailsafeLongTitle());
    mode.setText(issue.isHtml5() ? R.string.buy_issue_mode_html : R.string.buy_issue_mode_pdf);
    isoDownload.setVisibility(issue.hasIsoImage() ? View.VISIBLE : View.INVISIBLE);
    tos.setText(Html.fromHtml(getString(R.string.buy_issue_tos, getString(R.string.app_hviap_scheme))));
    tos.setMovementMethod(LinkMovementMethod.getInstance());

    infoText.setText(getPrepurchaseContent());
    infoText.setMovementMethod(LinkMovementMethod.getInstance());
    // Restores the saved expanded state; duration 0 turns the icon at once instead of animating it
    // as onInfoClick does.
    infoText.setVisibility(isInfoExpanded ? View.VISIBLE : View.GONE);
    expandIcon.animate().rotation(isInfoExpanded ? 180f : 0f).setDuration(0).start();

    postPurchaseText.setText(getPostpurchaseContent());

    infoContainer.setOnClickListener(this::onInfoClick);
    buyButton.setOnClickListener(this::onBuyButtonClick);
    aboButton.setOnClickListener(this::onAboButtonClick);
    closeButton.setOnClickListener(this::onPostCloseButtonClick);
    postPurchasePdfButton.setOnClickListener(this::onPostPdfButtonClick);

    // The cover is not written to Glide's disk cache; the placeholder shows until loading
    // finishes.
    Glide.with(this)
        .load(URIUtils.getCoverUri(this, issue))
        .diskCacheStrategy(DiskCacheStrategy.NONE)
        .placeholder(R.drawable.cover_background)
        .into(cover);

    // Runs before billing starts, so the buy button stays hidden because productDetails is still
    // null.
    adjustVisibility();
    initializeBillingClient();
  }

  /**
   * The listener set here receives the outcome of every billing flow started by onBuyButtonClick.
   */
  public void initializeBillingClient()
  {
    Timber.d("Establish connection to the billing client");
    billingClient = BillingClient.newBuilder(this)
        .enablePendingPurchases()
        .setListener(this::onPurchasesUpdated)
        .build();

    billingClient.startConnection(new BillingClientStateListener() {
      @Override
      public void onBillingSetupFinished(BillingResult billingResult) {
        Timber.d("Billing setup finished - querying product details");
        queryProductDetails();
      }

      @Override
      public void onBillingServiceDisconnected() {
        // A lost connection ends the screen with a toast rather than leaving an unusable buy
        // button.
        Timber.d("Billing service disconnected");
        showToastAndFinish(R.string.buy_issue_no_billing_client);
      }
    });
  }

  private void showToastAndFinish(int toastStringResId)
  {
    Toast.makeText(this, toastStringResId, Toast.LENGTH_LONG).show();
    finish();
  }

  /**
   * Logs all purchases first, then acts only on an OK response with a non-null list; cancelled or
   * failed flows leave the screen as it was. Each purchase switches to the spinner and starts its
   * own verification, so two purchases start two verifications; the result arrives later as
   * OnPurchaseVerified.
   */
  public void onPurchasesUpdated(@NonNull BillingResult billingResult, @Nullable List<Purchase> purchases)
  {
    Timber.d("onPurchasesUpdated: %d\n%s", billingResult.getResponseCode(), billingResult.getDebugMessage());

    if (purchases != null) {
      for (final Purchase purchase : purchases) {
        Timber.d("Purchase: %s --- state: %d", Joiner.on(", ").join(purchase.getProducts()), purchase.getPurchaseState());
      }
    }

    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null) {
      for (final  Purchase purchase : purchases) {
        state = STATE_PROGRESS;
        adjustVisibility();
        new PurchaseVerifier(application).verifyPurchase(billingClient, purchase);
      }
    }
  }

  /**
   * Asks for exactly one in-app (non-subscription) product, the issue's product id.
   */
  private void queryProductDetails()
  {
    QueryProductDetailsParams params = QueryProductDetailsParams.newBuilder()
        .setProductList(
            Lists.newArrayList(
                QueryProductDetailsParams.Product.newBuilder()
                    .setProductId(issue.getProductId())
                    .setProductType(BillingClient.ProductType.INAPP)
                    .build()
            )
        )
        .build();

    billingClient.queryProductDetailsAsync(params, this::onProductDetailsResponse);
  }

  /**
   * An already-owned product re-verifies all purchases and closes the screen. Otherwise the list
   * is searched for the issue's product id; no match, for example an empty list, also closes the
   * screen with a toast.
   */
  private void onProductDetailsResponse(BillingResult billingResult, List<ProductDetails> productDetailsList)
  {
    int responseCode = billingResult.getResponseCode();
    Timber.d("productDetailsResponseListener: %d", responseCode);

    if (responseCode == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
      new PurchaseVerifier(application).verifyAll(billingClient, false);
      showToastAndFinish(R.string.buy_issue_product_already_owned);
      return;
    }

    final Optional<ProductDetails> productDetails = Iterables.tryFind(
        productDetailsList,
        details -> details.getProductId().equals(issue.getProductId())
    );

    Timber.d("productDetailsResponseListener: %s", productDetails);

    if (!productDetails.isPresent()) {
      showToastAndFinish(R.string.buy_issue_no_product_details);
      return;
    }

    // Posted instead of handled here so the subscriber below, marked ThreadMode.MAIN, updates
    // fields and views on the main thread.
    EventBus.getDefault().post(new Event.OnProductDetailsReceived(productDetails.get()));
  }

  /**
   * Requires productDetails to be set; it is called only from onEvent right after assigning it.
   * Without a one-time offer the four price views hide and the price text is empty.
   */
  private void updatePrice()
  {
    ProductDetails.OneTimePurchaseOfferDetails oneTimePurchaseOfferDetails =
            productDetails.getOneTimePurchaseOfferDetails();

    // Price views stay hidden while there is no one-time offer
    int viewVisibility = oneTimePurchaseOfferDetails == null ? View.INVISIBLE : View.VISIBLE;

    priceLabel.setVisibility(viewVisibility);
    price.setVisibility(viewVisibility);
    priceInfo.setVisibility(viewVisibility);
    priceAsterisk.setVisibility(viewVisibility);

    final String priceString = oneTimePurchaseOfferDetails == null ?
            "" : oneTimePurchaseOfferDetails.getFormattedPrice();
    price.setText(priceString);
  }

  @Override
  public void onDestroy()
  {
    // Ends the billing connection before the base class tears the activity down.
    disconnectBillingClient();
    super.onDestroy();
  }

  /**
   * billingClient stays null if onCreate never reached initializeBillingClient; an
   * IllegalArgumentException from endConnection is only printed.
   */
  private void disconnectBillingClient()
  {
    if (billingClient != null) {
      try {
        billingClient.endConnection();
        Timber.d("Disconnected billing client");
      }
      catch (IllegalArgumentException ex) {
        ex.printStackTrace();
      }
    }
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    switch (item.getItemId()) {
      // The toolbar's up arrow behaves like the back key.
      case android.R.id.home:
        onBackPressed();
        return true;
      default:
        return super.onOptionsItemSelected(item);
    }
  }

  /**
   * Toggles by the view's current visibility and stores the result in isInfoExpanded so the choice
   * survives recreation.
   */
  public void onInfoClick(View view)
  {
    if (infoText.getVisibility() == View.VISIBLE) {
      infoText.setVisibility(View.GONE);
      isInfoExpanded = false;
      expandIcon.animate().rotation(0f).setDuration(250).start();
    }
    else {
      infoText.setVisibility(View.VISIBLE);
      isInfoExpanded = true;
      expandIcon.animate().rotation(180f).setDuration(250).start();
    }
  }

  /**
   * productDetails is non-null here because adjustVisibility shows this button only after details
   * arrived. The returned result only tells whether the flow started; the purchase outcome comes
   * through onPurchasesUpdated.
   */
  public void onBuyButtonClick(View view)
  {
    final ArrayList<BillingFlowParams.ProductDetailsParams> productDetailsParamsList =
        Lists.newArrayList(BillingFlowParams.ProductDetailsParams.newBuilder()
            .setProductDetails(productDetails)
            .build());

    final BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
        .setProductDetailsParamsList(productDetailsParamsList)
        .build();

    BillingResult billingResult = billingClient.launchBillingFlow(this, billingFlowParams);
    Timber.d("Launch billing flow response: %d", billingResult.getResponseCode());

    if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
      Toast.makeText(this, R.string.buy_issue_purchase_flow_error, Toast.LENGTH_LONG).show();
    }
  }

  /**
   * Opens the publisher's subscription page outside the app; adjustVisibility hides this button
   * for special issues.
   */
  public void onAboButtonClick(View view)
  {
    Utils.openExternalLink(this,
        "https://shop.publisher.example/miniabo-digital-DM000005?LPID=42935_DM000005_30077_3_0&wt_mc=intern.abo.magazine.magazin_apps.mc_app.app.app");
  }

  public void onPostCloseButtonClick(View view)
  {
    finish();
  }

  /**
   * Opens the post-purchase PDF in an external viewer. A missing file name, missing file or missing
   * viewer is only logged, and the method returns.
   */
  public void onPostPdfButtonClick(View view)
  {
    final String fileName = URIUtils.getPurchaseInfoFilename(application.getSetup().getPostPurchasePdf());
    if (TextUtils.isEmpty(fileName)) {
      Timber.w("No post-purchase pdf file defined");
      return;
    }
    final File file = contentManager.tryFindFile(fileName);
    if (file == null) {
      Timber.w("Post-purchase pdf not found");
      return;
    }
    // A content URI with a read grant lets the external viewer open the app's file.
    Uri uri = FileProvider.getUriForFile(this, "de.heise.android.mi.magazin.fileprovider", file);
    Intent intent = new Intent(Intent.ACTION_VIEW);
    intent.setDataAndType(uri, "application/pdf");
    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
    try {
      startActivity(intent);
    } catch (ActivityNotFoundException e) {
      Timber.w("No app to open the post-purchase pdf");
    }
  }

  /**
   * Stores the details, fills the price and, in the pre-purchase state, reveals the buy button.
   */
  @Subscribe(threadMode = ThreadMode.MAIN)
  public void onEvent(Event.OnProductDetailsReceived event)
  {
    productDetails = event.getProductDetails();
    updatePrice();
    adjustVisibility();
  }

  /**
   * A failure reported with usedAccount set is ignored, so the screen keeps its current state,
   * such as the spinner. Otherwise success moves to state 2 and failure to state 3.
   */
  @Subscribe(threadMode = ThreadMode.MAIN)
  public void onEvent(Event.OnPurchaseVerified event)
  {
    if (!event.getProductId().equals(productId)) return;
    if (!event.isSuccess() && event.usedAccount()) return;
    state = event.isSuccess() ? STATE_POST_PURCHASE : STATE_POST_PURCHASE_ERROR;
    adjustVisibility();
  }

  /**
   * Shows the spinner and re-verifies all purchases; the outcome again arrives as
   * OnPurchaseVerified.
   */
  @OnClick(R.id.buy_issue_error_retry)
  public void onErrorRetryButtonClick()
  {
    state = STATE_PROGRESS;
    adjustVisibility();
    new PurchaseVerifier(application).verifyAll(billingClient, false);
  }

  /**
   * The setup names the HTML files; the pre-purchase text fills the expandable info card.
   */
  private Spanned getPrepurchaseContent()
  {
    final String purchaseInfo = application.getSetup().getPrePurchaseHtml();
    return adjustPurchaseInfo(purchaseInfo);
  }

  /**
   * The post-purchase text fills the card shown in state 2.
   */
  private Spanned getPostpurchaseContent()
  {
    final String purchaseInfo = application.getSetup().getPostPurchaseHtml();
    return adjustPurchaseInfo(purchaseInfo);
  }

  /**
   * Loads the local HTML file named by the setup value and renders it from the body tag onward, or
   * whole when it has none. A missing file or a read error yields empty text.
   */
  private Spanned adjustPurchaseInfo(String purchaseInfo)
  {
    final File file = contentManager.tryFindFile(URIUtils.getPurchaseInfoFilename(purchaseInfo));
    if (file == null) return new SpannableString("");
    try {
      final String content = Files.toString(file, Charsets.UTF_8);
      // For "<html><body>x" indexOf gives 6, so the text starts at "<body>x"; without a body tag
      // indexOf gives -1, clamped to 0, keeping the whole file.
      String body = content.substring(Math.max(content.indexOf("<body"), 0));
      // Downgrade all headings to h6
      body = body.replaceAll("<(/?)h[1-5]>", "<$1h6>");
      body = body.substring(Math.max(body.indexOf("<body"), 0));
      return Html.fromHtml(body);
    } catch (IOException e) {
      e.printStackTrace();
      return new SpannableString("");
    }
  }

  /**
   * Hides every part first, then shows only those of the current state; a state outside 0 to 3
   * leaves all of them hidden.
   */
  private void adjustVisibility()
  {
    issueCard.setVisibility(View.GONE);
    infoCard.setVisibility(View.GONE);
    buyButton.setVisibility(View.GONE);
    aboButton.setVisibility(View.GONE);
    progress.setVisibility(View.GONE);
    errorCard.setVisibility(View.GONE);
    postPurchaseCard.setVisibility(View.GONE);
    closeButton.setVisibility(View.GONE);

    switch (state) {
      case STATE_PRE_PURCHASE:
        issueCard.setVisibility(View.VISIBLE);
        infoCard.setVisibility(View.VISIBLE);
        // Special issues get no subscription button.
        aboButton.setVisibility(issue.isSpecial() ? View.GONE : View.VISIBLE);
        if (productDetails != null) {
          buyButton.setVisibility(View.VISIBLE);
        }
        break;
      case STATE_PROGRESS:
        progress.setVisibility(View.VISIBLE);
        break;
      case STATE_POST_PURCHASE:
        postPurchaseCard.setVisibility(View.VISIBLE);
        closeButton.setVisibility(View.VISIBLE);
        break;
      case STATE_POST_PURCHASE_ERROR:
        errorCard.setVisibility(View.VISIBLE);
        break;
    }
  }
}
