/*
 * Shows a wine's details and photos, and, depending on the integer "type" extra, lets the user
 * only view them, or edit them and send the wine to the server. onCreate finds the views, then
 * initTopButton picks the mode and the confirm action, then initWineDetail fills the form and the
 * three photo grids (front, back, other). A photo goes from the picker result to ParseBitmap, then
 * to picHandler, then through the bitmap upload to mHandler, which adds the returned URL to the
 * item and to the grid chosen in addType. Every server reply, whether for adding a wine or
 * uploading an image, lands in mHandler, keyed by msg.what. The item and the progress dialog pdlg
 * are shared between the click handlers and mHandler.
 */
package com.welbefen.jtt.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.welbefen.jtt.R;
import com.welbefen.jtt.bean.JGItem;
import com.welbefen.jtt.bean.WineImage;
import com.welbefen.jtt.bean.WineItem;
import com.welbefen.jtt.img.ParseBitmap;
import com.welbefen.jtt.ui.widgets.ImagePopupView;
import com.welbefen.jtt.utils.ErrorCode;
import com.welbefen.jtt.utils.ImageUtils;
import com.welbefen.jtt.utils.Request;
import com.welbefen.jtt.utils.RequestExecutor;
import com.welbefen.jtt.utils.Utils;
import com.welbefen.jtt.view.MyProgressDialog;
import com.jauker.widget.BadgeView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.ywl5320.pickaddress.ChangeBirthDialog;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;

/**
 * 酒详细界面
 */
public class WineDetailActivity extends BaseActivity {
    /**
     * Screen modes, read from the "type" extra in initTopButton. TYPE_SHOW_DETAIL is read-only,
     * TYPE_ADD_WINE and TYPE_SELF_DEFINE_WINE submit the wine, and TYPE_SELF_DEFINE_WINE and
     * TYPE_WRITE_COMMENT also get photo add tiles and long-press delete.
     */
    public static final int TYPE_SHOW_DETAIL = 1;
    public static final int TYPE_WRITE_COMMENT = 2;
    public static final int TYPE_SELF_DEFINE_WINE = 3;
    public static final int TYPE_ADD_WINE = 4;
    public static final int TYPE_ADD_WINE_FOCUS_DRUNK = 5;

    /**
     * Request codes handed to RequestExecutor. They come back as msg.what, so mHandler can tell
     * which reply it is handling.
     */
    private static final int ACTION_ADD_WINE = 0x61;
    private static final int ACTION_UPLOAD_IMAGE = 0x62;// 上传图片
    private static final int ACTION_ADD_WINE_FOCUS_DRUNK = 0x63;

    /**
     * Values of addType naming the section the next uploaded photo belongs to. mHandler maps them
     * to the image types "1", "2" and "3".
     */
    private static final String FRONT = "front";
    private static final String BACK = "back";
    private static final String OTHER = "other";

    /**
     * Photo grids, one per section. In the editable modes each one ends with its add tile.
     */
    private GridLayout otherImageGrid;
    private GridLayout frontImageGrid;
    private GridLayout backImageGrid;

    /**
     * Tile size in pixels. initView replaces these defaults with a quarter of the usable screen
     * width.
     */
    private int imgWidth = 120;
    private int imgHeight = 120;
    /**
     * Section set by the last tap on an add tile's image. It is empty until then, which matches
     * none of the three sections checked in mHandler.
     */
    private String addType = "";
    /**
     * Last decoded bitmap sent for upload. It is kept until the next one arrives or onDestroy
     * recycles it.
     */
    private Bitmap mBmp = null;
    private RelativeLayout parent;

    private List<Bitmap> bmps = new ArrayList<Bitmap>();
    /**
     * Wine being shown or built: the "winebean" extra, or a new WineItem when none was passed. The
     * form, the image lists and the requests all read and write this one object.
     */
    private WineItem item = null;
    EditText tvName, tvWineType, tvWineBrand, tvWineGrapeVariety, tvWineProductArea, tvWineAlcohol, tvWineCapacity,
            tvWineFragrance, tvWineColor, tvWineNickName, txtWineNameEn;
    TextView tvWineYear;

    /**
     * Current mode. initTopButton sets it, so it must run before initWineDetail and initImageItem
     * read it.
     */
    private int type = -1;
    /**
     * One shared delete badge, moved onto whichever image was long-pressed last.
     */
    private BadgeView mBadgeView = null;
    /**
     * Blocking progress dialog shown while decoding or a request runs. Whichever path ends that
     * work dismisses it and sets it back to null.
     */
    private MyProgressDialog pdlg;
    private Bitmap uploadBmpTemp = null;

    private DisplayImageOptions options = ImageUtils.buildOption(R.drawable.transparent_bg);
    private ImageView imgShowReal;
    /**
     * One layout object shared by every image tile and add tile, so all of them are squares of the
     * same size.
     */
    private LinearLayout.LayoutParams imgLp = null;

    private View otherAddImage;
    private View frontAddImage;
    private View backAddImage;

    /**
     * Receives every server reply on the main thread. It first frees the temporary bitmap and
     * closes the dialog, so both happen on success and failure alike. A null msg.obj means no
     * response text came back and is shown as a network error.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (uploadBmpTemp != null && !uploadBmpTemp.isRecycled()) {
                uploadBmpTemp.recycle();
                uploadBmpTemp = null;
            }
            if (pdlg != null) {
                pdlg.dismiss();
                pdlg = null;
            }
            if (msg.obj == null) {
                Toast.makeText(WineDetailActivity.this, "网络异常", Toast.LENGTH_SHORT).show();
            } else {
                try {
                    String ret = (String) msg.obj;
                    JSONObject object = new JSONObject(ret);
                    // A result of 1 means success and is handled by request code. Any other value
                    // falls through to the error_code check below.
                    if (object.getInt("result") == 1) {
                        switch (msg.what) {
                            case ACTION_ADD_WINE:
                                Toast.makeText(WineDetailActivity.this, "添加成功", Toast.LENGTH_SHORT).show();
                                // Finishes the search results screen held by the app object and
                                // drops the reference before this screen closes.
                                if (MyApp.getInstance().mSearchResActivity != null) {
                                    MyApp.getInstance().mSearchResActivity.finish();
                                    MyApp.getInstance().mSearchResActivity = null;
                                }
                                // Tells receivers of this action that a wine was added, then
                                // closes this screen.
                                Intent intent = new Intent("jgdetail.addwine");
                                sendBroadcast(intent);
                                finish();
                                break;

                            case ACTION_ADD_WINE_FOCUS_DRUNK:
                                Toast.makeText(WineDetailActivity.this, "添加成功", Toast.LENGTH_SHORT).show();
                                if (MyApp.getInstance().mSearchResActivity != null) {
                                    MyApp.getInstance().mSearchResActivity.finish();
                                    MyApp.getInstance().mSearchResActivity = null;
                                }
                                // The focus/drunk add uses its own broadcast action, so a
                                // different set of receivers refresh.
                                intent = new Intent("com.welbefen.winehistoryandfocus.update.receiver");
                                sendBroadcast(intent);
                                finish();
                                break;

                            case ACTION_UPLOAD_IMAGE:
                                Toast.makeText(WineDetailActivity.this, "上传成功", Toast.LENGTH_SHORT).show();
                                WineImage wi = new WineImage();
                                // The server returns the stored image URL as the first element of
                                // the "object" array. Appending "" turns that element into a
                                // String.
                                wi.setImageUrl(object.getJSONArray("object").get(0) + "");
                                if (addType.equals(FRONT)) {
                                    wi.setType("1");
                                    item.getImages().add(wi);
                                    View v = initImageItem(wi);
                                    // Removing the add tile and adding it back after the new tile
                                    // keeps the add tile last. For example, a front grid holding
                                    // [A, +] becomes [A, B, +].
                                    frontImageGrid.removeView(frontAddImage);
                                    frontImageGrid.addView(v);
                                    frontImageGrid.addView(frontAddImage);
                                } else if (addType.equals(BACK)) {
                                    wi.setType("2");
                                    item.getImages().add(wi);
                                    View v = initImageItem(wi);
                                    backImageGrid.removeView(backAddImage);
                                    backImageGrid.addView(v);
                                    backImageGrid.addView(backAddImage);
                                } else if (addType.equals(OTHER)) {
                                    wi.setType("3");
                                    item.getImages().add(wi);
                                    View v = initImageItem(wi);
                                    otherImageGrid.removeView(otherAddImage);
                                    otherImageGrid.addView(v);
                                    otherImageGrid.addView(otherAddImage);
                                }
                                break;
                        }

                    } else {
                        // 更新session
                        String errorCode = object.getString("error_code");
                        // A session-expired error code clears the saved token, opens the login
                        // screen and closes this one. Any other error code just shows the server's
                        // message.
                        if (ErrorCode.SESSION_EXPIRE.value().equals(errorCode)) {
                            Toast.makeText(WineDetailActivity.this, "会话已过期，请重新登陆", Toast.LENGTH_SHORT).show();
                            spf.setString("token", "");
                            Intent intent = new Intent();
                            intent.setClass(WineDetailActivity.this, LoginActivity.class);
                            startActivity(intent);
                            finish();
                        } else {
                            Toast.makeText(WineDetailActivity.this, "错误:" + object.getString("message"),
                                    Toast.LENGTH_SHORT).show();
                        }
                    }
                } catch (Exception e) {
                    // Catches a reply that is not valid JSON or lacks an expected key, and shows
                    // the message instead of crashing.
                    Toast.makeText(WineDetailActivity.this, "exception:" + e.getMessage(), Toast.LENGTH_SHORT).show();
                }
            }
        }
    };
    /**
     * Set on each add tile's outer view. Unlike the inner image's listener, it opens the picker
     * without setting addType, so the photo goes to whichever section was chosen last.
     */
    private View.OnClickListener addListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            mPicSelector.showAtLocation(parent, Gravity.BOTTOM, 0, 0);
        }
    };
    /**
     * Receives the bitmap decoded by ParseBitmap. A null object means decoding failed, so the
     * dialog opened in onActivityResult is closed. Otherwise the old bitmap is recycled, the
     * dialog text changes and the upload starts, and its reply reaches mHandler as
     * ACTION_UPLOAD_IMAGE.
     */
    private Handler picHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.obj == null) {
                pdlg.dismiss();
                pdlg = null;
                Toast.makeText(WineDetailActivity.this, "图片处理失败", Toast.LENGTH_SHORT).show();
            } else {
                if (mBmp != null && !mBmp.isRecycled()) {
                    mBmp.recycle();
                    mBmp = null;
                }
                mBmp = (Bitmap) msg.obj;
                pdlg.setMessage("正在上传...");
                // The upload's file name is the current time formatted by sdf, followed by ".png".
                RequestExecutor.getInstance().uploadBimap(sdf.format(new Date()) + ".png", mBmp, mHandler,
                        ACTION_UPLOAD_IMAGE);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.wine_detail);
        MyApp.getInstance().addActivity(this);
        if (getIntent().getExtras() == null) {
            throw new RuntimeException("参数错误");
        }
        initBadgeView();
        initPicSelector();
        setTitle("红酒信息");
        initView();
        initTopButton();
        initWineDetail();

    }

    private void initView() {
        parent = (RelativeLayout) findViewById(R.id.parent);
        otherImageGrid = (GridLayout) findViewById(R.id.otherImageGrid);
        frontImageGrid = (GridLayout) findViewById(R.id.frontImageGrid);
        backImageGrid = (GridLayout) findViewById(R.id.backImageGrid);
        // Fits four tiles across after a 20dp margin. On a 1080 px wide screen where dip2px
        // returns 60, (1080 - 60) / 4 = 255 px per side.
        imgWidth = (dm.widthPixels - Utils.dip2px(this, 20)) / 4;
        imgHeight = imgWidth;
        imgLp = new LinearLayout.LayoutParams(imgWidth, imgHeight);
        imgLp.topMargin = 5;
        imgLp.bottomMargin = 5;
        // A missing bean is replaced by an empty WineItem, so later code can use item without a
        // null check.
        item = (WineItem) getIntent().getExtras().getSerializable("winebean");
        if (item == null) {
            item = new WineItem();
        }
        tvName = (EditText) findViewById(R.id.tvWineName);
        tvWineType = (EditText) findViewById(R.id.tvWineType);
        tvWineBrand = (EditText) findViewById(R.id.tvWineBrand);
        tvWineGrapeVariety = (EditText) findViewById(R.id.tvWineGrapeVariety);
        tvWineYear = (TextView) findViewById(R.id.tvWineYear);
        tvWineProductArea = (EditText) findViewById(R.id.tvWineProductArea);
        tvWineAlcohol = (EditText) findViewById(R.id.tvWineAlcohol);
        tvWineCapacity = (EditText) findViewById(R.id.tvWineCapacity);
        tvWineFragrance = (EditText) findViewById(R.id.tvWineFragrance);
        tvWineColor = (EditText) findViewById(R.id.tvWineColor);
        tvWineNickName = (EditText) findViewById(R.id.tvWineNickName);
        txtWineNameEn = (EditText) findViewById(R.id.tvWineNameEn);

        // The year field is filled from a picker dialog, not typed in.
        tvWineYear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectYear(tvWineYear);
            }
        });

        // When opened from WriteCommentActivity, only the "other" photo section stays visible. The
        // front and back sections and their separators are hidden.
        if (WriteCommentActivity.class.getName().equals(getIntent().getExtras().getString("activity_name"))) {
            LinearLayout frontLayout = (LinearLayout) findViewById(R.id.frontLayout);
            LinearLayout sep2 = (LinearLayout) findViewById(R.id.sep2);
            LinearLayout backLayout = (LinearLayout) findViewById(R.id.backLayout);
            LinearLayout sep3 = (LinearLayout) findViewById(R.id.sep3);
            frontLayout.setVisibility(View.GONE);
            sep2.setVisibility(View.GONE);
            backLayout.setVisibility(View.GONE);
            sep3.setVisibility(View.GONE);
        }
    }

    /**
     * Cancel finishes the screen in every mode. The second button's label, visibility and action
     * depend on type, and any type not matched below leaves it as the layout defines it.
     */
    private void initTopButton() {
        Button button1 = (Button) findViewById(R.id.button1);
        Button button2 = (Button) findViewById(R.id.button2);
        button1.setText("取消");
        button1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        type = getIntent().getExtras().getInt("type");
        // In add mode a wine that was passed in stays read-only. With no wine passed, the fields
        // can be edited so the user can describe a new one.
        if (type == TYPE_ADD_WINE) {
            if (getIntent().getExtras().getSerializable("winebean") != null) {
                // 添加酒的时候，如果是已添加则不可修改，如果是添加新的酒，则可以修改
                setEnabled(false);
            } else {
                setEnabled(true);
            }
            button2.setText("确定");
            button2.setVisibility(View.VISIBLE);
            button2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    pdlg = new MyProgressDialog(WineDetailActivity.this, "请稍后....", 400, 400);
                    pdlg.setCancelable(false);
                    pdlg.show();

                    // 添加新的酒时，取表单信息
                    if (getIntent().getExtras().getSerializable("winebean") == null) {
                        // Only a new wine is filled from the form; a wine that was passed in is
                        // sent as received.
                        item.setWineName(tvName.getText().toString().trim());
                        item.setType(tvWineType.getText().toString().trim());
                        item.setBrandName(tvWineBrand.getText().toString().trim());
                        item.setGrapesVariery(tvWineGrapeVariety.getText().toString().trim());
                        item.setYear(tvWineYear.getText().toString().trim());
                        item.setProductArea(tvWineProductArea.getText().toString().trim());
                        item.setAlcohol(tvWineAlcohol.getText().toString().trim());
                        item.setCapacity(tvWineCapacity.getText().toString().trim());
                        item.setFragrance(tvWineFragrance.getText().toString().trim());
                        item.setColor(tvWineColor.getText().toString().trim());
                        item.setNickName(tvWineNickName.getText().toString().trim());
                        item.setWineNameEn(txtWineNameEn.getText().toString().trim());
                    }
                    // -11 stands for a missing subType extra. In that case the wine is added under
                    // the JGItem from the "jgbean" extra, at the "row" and "column" extras, and
                    // the reply arrives as ACTION_ADD_WINE.
                    int subType = getIntent().getExtras().getInt("subType", -11);
                    if (subType == -11) {
                        JGItem jg = (JGItem) getIntent().getExtras().getSerializable("jgbean");
                        try {
                            String url = Request.buildAddWine(
                                    spf.getString("token", ""),
                                    jg.getJgID(),
                                    item,
                                    getIntent().getExtras().getInt("row"),
                                    getIntent().getExtras().getInt("column"));
                            RequestExecutor.getInstance().executorGet(url, mHandler, ACTION_ADD_WINE);
                        } catch (Exception e) {
                            // If building or sending the request fails, no reply will reach
                            // mHandler, so the dialog has to be closed here.
                            pdlg.dismiss();
                            pdlg = null;
                            Toast.makeText(WineDetailActivity.this, "exception:" + e.getMessage(), Toast.LENGTH_SHORT)
                                    .show();
                        }
                    } else {
                        // The drunk subType sets the drunk flag to "001", and any other subType
                        // sets the want-to-drink flag. The request without row and column is
                        // answered as ACTION_ADD_WINE_FOCUS_DRUNK.
                        if (subType == Request.RequestWineType.TYPE_WINE_DRUNK.value()) {
                            item.setIsDrunk("001");
                        } else {
                            item.setIsWantDrink("001");
                        }
                        try {
                            String url = Request.buildAddWine(
                                    spf.getString("token", ""),
                                    item);
                            RequestExecutor.getInstance().executorGet(url, mHandler, ACTION_ADD_WINE_FOCUS_DRUNK);
                        } catch (Exception e) {
                            pdlg.dismiss();
                            pdlg = null;
                            Toast.makeText(WineDetailActivity.this, "exception:" + e.getMessage(), Toast.LENGTH_SHORT)
                                    .show();
                        }

                    }
                }
            });
        } else if (type == TYPE_SHOW_DETAIL) {
            // Detail mode is read-only with no confirm button. Clearing the hint makes an empty
            // English name show as blank.
            setEnabled(false);
            button2.setVisibility(View.GONE);
            txtWineNameEn.setHint("");
        } else if (type == TYPE_WRITE_COMMENT) {
            button2.setText("下一步");
            button2.setVisibility(View.VISIBLE);
            button2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent();
                    intent.setClass(WineDetailActivity.this, WriteCommentActivity.class);

                }
            });
        } else if (type == TYPE_SELF_DEFINE_WINE) {// 自定义酒之后添加酒，先修改表单，然后添加图片
            // Makes the name field focusable by touch so it can be edited here.
            tvName.setFocusable(true);
            tvName.setFocusableInTouchMode(true);
            button2.setText("确定");
            button2.setVisibility(View.VISIBLE);
            button2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.i("test", ">>>>>>>>>>>>>>>>>>>>"
                            + getIntent().getExtras()
                                    .getString("activity_name"));
                    // A blank name stops here, before any dialog or request.
                    if (tvName.getText().toString().trim().equals("")) {
                        Toast.makeText(WineDetailActivity.this, "酒名不能为空", Toast.LENGTH_SHORT).show();
                    } else {
                        pdlg = new MyProgressDialog(WineDetailActivity.this, "请稍后....", 400, 400);
                        pdlg.setCancelable(false);
                        pdlg.show();
                        try {
                            // 修改一下表单信息
                            item.setWineName(tvName.getText().toString().trim());
                            // Unlike add mode, this mode always copies the form into the item,
                            // even when a wine was passed in.
                            item.setType(tvWineType.getText().toString().trim());
                            item.setBrandName(tvWineBrand.getText().toString().trim());
                            item.setGrapesVariery(tvWineGrapeVariety.getText().toString().trim());
                            item.setYear(tvWineYear.getText().toString().trim());
                            item.setProductArea(tvWineProductArea.getText().toString().trim());
                            item.setAlcohol(tvWineAlcohol.getText().toString().trim());
                            item.setCapacity(tvWineCapacity.getText().toString().trim());
                            item.setFragrance(tvWineFragrance.getText().toString().trim());
                            item.setColor(tvWineColor.getText().toString().trim());
                            item.setNickName(tvWineNickName.getText().toString().trim());
                            item.setWineNameEn(txtWineNameEn.getText().toString().trim());
                            // 添加酒的时候，如果是自定义酒，则无需上传图片和基本信息，只记录起来即可
                            if (WriteCommentActivity.class.getName().equals(
                                    getIntent().getExtras().getString("activity_name"))) {
                                // From WriteCommentActivity nothing is sent. After a broadcast on
                                // "searchresult.finis", the edited item goes back in a broadcast
                                // bundle under "winebean", and this screen closes.
                                pdlg.dismiss();
                                pdlg = null;
                                Log.i("test", "----------------------------" + item.getImages());
                                Intent i2 = new Intent("searchresult.finis");
                                sendBroadcast(i2);
                                Bundle b = new Bundle();
                                b.putSerializable("winebean", item);
                                Intent intent = new Intent("writecomment.update.winename");
                                intent.putExtras(b);
                                sendBroadcast(intent);
                                finish();
                            } else {
                                int subType = getIntent().getExtras().getInt("subType",
                                        -11);
                                // Same split on subType as in add mode. This branch has no inner
                                // try, so a failure while building its URL reaches the outer
                                // catch, which closes the dialog.
                                if (subType == -11) {
                                    JGItem jg = (JGItem) getIntent().getExtras().getSerializable(
                                            "jgbean");
                                    String url = Request.buildAddWine(
                                            spf.getString("token", ""),
                                            jg.getJgID(),
                                            item,
                                            getIntent().getExtras().getInt("row"),
                                            getIntent().getExtras().getInt("column"));
                                    RequestExecutor.getInstance().executorGet(url, mHandler, ACTION_ADD_WINE);
                                } else {
                                    if (subType == Request.RequestWineType.TYPE_WINE_DRUNK.value()) {
                                        item.setIsDrunk("001");
                                    } else {
                                        item.setIsWantDrink("001");
                                    }
                                    try {
                                        String url = Request.buildAddWine(
                                                spf.getString("token", ""),
                                                item);
                                        RequestExecutor.getInstance().executorGet(url, mHandler,
                                                ACTION_ADD_WINE_FOCUS_DRUNK);
                                    } catch (Exception e) {
                                        pdlg.dismiss();
                                        pdlg = null;
                                        Toast.makeText(WineDetailActivity.this, "exception:" + e.getMessage(),
                                                Toast.LENGTH_SHORT).show();
                                    }
                                }
                            }
                        } catch (Exception e) {
                            // The check covers an exception thrown after the WriteCommentActivity
                            // branch has already closed and cleared the dialog.
                            if (pdlg != null) {
                                pdlg.dismiss();
                                pdlg = null;
                            }
                            Toast.makeText(WineDetailActivity.this, "exception:" + e.getMessage(), Toast.LENGTH_SHORT)
                                    .show();
                        }
                    }
                }
            });
        }
        button1.setVisibility(View.VISIBLE);
    }

    /**
     * Copies the item into the form and sorts its images by type: "1" goes to front, "2" to back,
     * and any other value, null included, to other.
     */
    private void initWineDetail() {
        if (item != null) {
            tvName.setText(item.getWineName());
            for (int i = 0; i < item.getImages().size(); i++) {
                WineImage img = item.getImages().get(i);
                View v = initImageItem(img);
                if ("1".equals(img.getType())) {
                    frontImageGrid.addView(v);
                } else if ("2".equals(img.getType())) {
                    backImageGrid.addView(v);
                } else {
                    otherImageGrid.addView(v);
                }
            }
            tvWineNickName.setText(item.getNickName());
            tvWineType.setText(item.getType());
            tvWineBrand.setText(item.getBrandName());
            tvWineGrapeVariety.setText(item.getGrapesVariery());
            tvWineYear.setText(item.getYear());
            tvWineProductArea.setText(item.getProductArea());
            tvWineAlcohol.setText(item.getAlcohol());
            tvWineCapacity.setText(item.getCapacity());
            tvWineFragrance.setText(item.getFragrance());
            tvWineColor.setText(item.getColor());
            txtWineNameEn.setText(item.getWineNameEn());
        }

        // Add tiles are created only in the two photo-editing modes. They are created after the
        // existing images, so each grid ends with its add tile.
        if (type == TYPE_SELF_DEFINE_WINE || type == TYPE_WRITE_COMMENT) {
            initAddImage(FRONT);
            initAddImage(BACK);
            initAddImage(OTHER);
        }
    }

    /**
     * 初始化图片
     * 
     * @param img
     */
    private View initImageItem(WineImage img) {
        // Inflates one tile and tags its image with an ImageHolder linking the bean to the tile
        // view, so click handlers can reach both from the clicked view alone.
        ImageHolder holder = new ImageHolder();
        View v = getLayoutInflater().inflate(R.layout.wine_detail_img_item, null);
        holder.item = img;
        holder.parent = v;
        v.setLayoutParams(imgLp);
        final ImageView iv = (ImageView) v.findViewById(R.id.wineDetailImage);
        iv.setTag(holder);

        // 点击显示图片
        iv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap hides any delete badge left from a long press, then opens the full-size
                // popup for this image's URL.
                if (mBadgeView.getVisibility() == View.VISIBLE) {
                    mBadgeView.setVisibility(View.GONE);
                }
                ImageHolder wImg = (ImageHolder) v.getTag();
                ImagePopupView p = new ImagePopupView(WineDetailActivity.this, parent, dm.widthPixels,
                        dm.heightPixels);
                p.show(wImg.item.getImageUrl());
            }
        });

        // Loads the URL asynchronously, with a transparent placeholder until it arrives.
        ImageLoader.getInstance().displayImage(img.getImageUrl(), iv, options);
        // Long-press delete exists only in the photo-editing modes. Returning true consumes the
        // press, so no click follows it.
        if (type == TYPE_SELF_DEFINE_WINE || type == TYPE_WRITE_COMMENT) {
            iv.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    // The shared badge is moved onto this image, and its click listener is
                    // replaced each time, so it always deletes the image pressed last.
                    mBadgeView.setTargetView(iv);
                    mBadgeView.setBadgeGravity(Gravity.LEFT | Gravity.TOP);
                    mBadgeView.setVisibility(View.VISIBLE);
                    mBadgeView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Removes the tile from the grid that matches the image type, then
                            // hides the badge and removes the bean from the item's image list.
                            ImageHolder h = (ImageHolder) iv.getTag();
                            if ("1".equals(h.item.getType())) {
                                item.getImages().remove(h.item);
                                frontImageGrid.removeView(h.parent);
                            } else if ("2".equals(h.item.getType())) {
                                backImageGrid.removeView(h.parent);
                            } else {
                                otherImageGrid.removeView(h.parent);
                            }
                            mBadgeView.setVisibility(View.GONE);
                            item.getImages().remove(h.item);
                        }
                    });
                    return true;
                }

            });
        }
        return v;
    }

    private void initBadgeView() {
        // The badge is created once and starts without a target. Long presses attach it to an
        // image.
        mBadgeView = new BadgeView(this);
        mBadgeView.setBackgroundResource(R.mipmap.close);
        mBadgeView.setText("删除");
    }

    public void selectYear(View view) {
        ChangeBirthDialog mChangeBirthDialog = new ChangeBirthDialog(this);
        mChangeBirthDialog.setDate(2015, 3, 29);
        mChangeBirthDialog.show();
        mChangeBirthDialog.setBirthdayListener(new ChangeBirthDialog.OnBirthListener() {

            @Override
            public void onClick(String year, String month, String day) {
                // Only the chosen year is kept, with 年 appended. For example, picking 2012 shows
                // "2012年", and the confirm buttons later copy that text into the item.
                tvWineYear.setText(year + "年");
            }
        });

    }

    /**
     * 初始化添加图片按钮
     * 
     * @param tag
     *            区分图片添加按钮的位置，前，后，其它，图片添加的type是通过这个区分的
     */
    private void initAddImage(final String tag) {
        // Each call inflates a new add tile, stores it in the field for its section and appends it
        // to that grid. mHandler moves that stored tile back to the end after each upload.
        ImageView iv;
        if (FRONT.equals(tag)) {
            frontAddImage = getLayoutInflater().inflate(R.layout.wine_detail_img_item, null);
            frontAddImage.setOnClickListener(addListener);
            frontAddImage.setLayoutParams(imgLp);
            frontAddImage.setBackgroundResource(R.drawable.dash_bg);
            iv = (ImageView) frontAddImage.findViewById(R.id.wineDetailImage);
            frontImageGrid.addView(frontAddImage);
        } else if (BACK.equals(tag)) {
            backAddImage = getLayoutInflater().inflate(R.layout.wine_detail_img_item, null);
            backAddImage.setOnClickListener(addListener);
            backAddImage.setLayoutParams(imgLp);
            backAddImage.setBackgroundResource(R.drawable.dash_bg);
            iv = (ImageView) backAddImage.findViewById(R.id.wineDetailImage);
            backImageGrid.addView(backAddImage);
        } else {
            otherAddImage = getLayoutInflater().inflate(R.layout.wine_detail_img_item, null);
            otherAddImage.setOnClickListener(addListener);
            otherAddImage.setLayoutParams(imgLp);
            otherAddImage.setBackgroundResource(R.drawable.dash_bg);
            iv = (ImageView) otherAddImage.findViewById(R.id.wineDetailImage);
            otherImageGrid.addView(otherAddImage);
        }
        // Shows the add icon in the tile's image, where a photo tile shows a loaded picture.
        iv.setImageResource(R.mipmap.add);
        iv.setContentDescription("添加");
        // Tapping the image records its section in addType before opening the picker. mHandler
        // reads addType when the upload reply arrives.
        iv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mBadgeView.getVisibility() == View.VISIBLE) {
                    mBadgeView.setVisibility(View.GONE);
                }
                addType = tag;

                mPicSelector.showAtLocation(parent, Gravity.BOTTOM, 0, 0);
            }
        });
    }

    /**
     * Turns all twelve form fields on or off together.
     */
    private void setEnabled(boolean status) {
        tvName.setEnabled(status);
        tvWineType.setEnabled(status);
        tvWineBrand.setEnabled(status);
        tvWineGrapeVariety.setEnabled(status);
        tvWineYear.setEnabled(status);
        tvWineProductArea.setEnabled(status);
        tvWineAlcohol.setEnabled(status);
        tvWineCapacity.setEnabled(status);
        tvWineFragrance.setEnabled(status);
        tvWineColor.setEnabled(status);
        tvWineNickName.setEnabled(status);
        txtWineNameEn.setEnabled(status);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Frees the decoded upload bitmap and any bitmaps held in bmps when the screen goes away.
        if (mBmp != null && !mBmp.isRecycled()) {
            mBmp.recycle();
            mBmp = null;
        }
        for (Bitmap b : bmps) {
            if (b != null && !b.isRecycled()) {
                b.recycle();
            }
        }
        bmps.clear();
        mPicSelector = null;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (mPicSelector != null && mPicSelector.isShowing()) {
                mPicSelector.dismiss();
                return true;
            } else if (mBadgeView.getVisibility() == View.VISIBLE) {
                mBadgeView.setVisibility(View.GONE);
                return true;
            }
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            pdlg = new MyProgressDialog(WineDetailActivity.this, "正在处理...", 400, 400);
            pdlg.setCancelable(false);
            pdlg.show();
            new ParseBitmap(this, picHandler, -1, data, requestCode).start();
        }
    }

    /**
     * Pairs an image bean with its inflated tile, so both can be found from the image view's tag
     * for display and removal.
     */
    private class ImageHolder {
        WineImage item;
        View parent;
    }
}
