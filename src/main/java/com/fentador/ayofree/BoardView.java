/*
 * Draws an Ayo game screen and turns taps into game calls. It paints a background, a scaled board,
 * per-house seed images with ownership highlights, a top action bar with names, capture and hole
 * counts and the hand, and a tray that slides down to show messages. Init must run first: it loads
 * layout numbers from a raw JSON resource, and onSizeChanged then scales them into screen pixels
 * and prerenders bitmaps for onDraw. A Handler drives the timed work: tray animation, step-by-step
 * playback of ayoGame.realTimeState, and delayed ownership display. Each of these reports back
 * through ayoGame.eventNotice with one of the UI_NOTICE codes.
 */
package com.fentador.ayofree;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BoardView extends View {
	/**
	 * View states. The view stays INIT until the first draw after SetAllSeeds and is MOVING during
	 * Play, when taps on houses are ignored.
	 */
	public final int INIT = 0;
	public final int IDLE = 1;
	public final int MOVING = 2;
	/**
	 * Codes passed to ayoGame.eventNotice to report what the view has finished or what the user
	 * tapped.
	 */
	public static final int UI_NOTICE_MOVE_OVER = 0;
	public static final int UI_NOTICE_BOARD_FULL_SET = 1;
	public static final int UI_NOTICE_SHOWN_HOUSES = 2;
	public static final int UI_NOTICE_MESSAGE_DONE = 3;
	public static final int UI_NOTICE_MENU_CLICKED = 4;
	public final int FULL_SET = 3;
	Resources resources;
	private int State = INIT;
	ResourceHolder FullBackground = new ResourceHolder();
	ResourceHolder Board = new ResourceHolder();
	/**
	 * Seed images indexed by seed count. Any count at or above length-1 is drawn with the last
	 * image.
	 */
	ResourceHolder[] SeedResource;
	/**
	 * Each entry holds JSON base coordinates (xbase, ybase) and, after SetBoard, the top-left
	 * screen pixel of the house (x, y).
	 */
	private Measures[] SeedPositions;
	/**
	 * Per house, the SeedResource index to draw: the seed count clamped to the last image index.
	 */
	private int[] seeds;
	private int FullScreenX;
	private int FullScreenY;
	final private int TRAY_GOING_UP = 0;
	final private int TRAY_GOING_DOWN = 1;
	final private int TRAY_OPEN = 2;
	final private int TRAY_CLOSED = 3;
	/**
	 * Tray animation state, advanced one step per handler message by updateAnim.
	 */
	private int trayState = TRAY_CLOSED;
	/**
	 * TrayPosY is the tray's bottom edge. It moves between TrayPosTop (closed, zero height) and
	 * TraySizeY (fully open).
	 */
	private int TrayPosY;
	private int TraySizeY;
	private int TrayPosTop;
	private final double TOLERANCE = 0.1;
	private final double TOLERANCE_FACTOR = 0.9;
	
	/**
	 * Capture counts shown in the action bar, copied from each realTimeState step during playback.
	 */
	public int capture1;
	public int capture2;
	/**
	 * Per-font scale factors applied to actionBarTextSize so the jungle and xero typefaces come
	 * out at the wanted visual size.
	 */
	private final double FONT_JUNGLE_PTOF = 1.32;
	private final double FONT_XERO_PTOF = 0.89;
	public boolean chat_notify = false;
	// The potrait fraction of the position of each element of action bar
	private MeasuresFract BarNamePos = new MeasuresFract();
	private MeasuresFract BarSeedPos = new MeasuresFract();
	private MeasuresFract BarHolePos = new MeasuresFract();
	private MeasuresFract BarHandPos = new MeasuresFract();
	// The base size measure for the seed and hole icon and there expanded version
	private Measures BarSeedSize = new Measures();
	private Measures BarHoleSize = new Measures();
	private Measures BarExpandSize = new Measures();
	// Size of the text in the action bar.
	private int actionBarTextSize = 20;
	/**
	 * Vertical gap in pixels between the bar's top, its two text rows and its bottom.
	 */
	private int actionBarTextSpace;
	
	/**
	 * The Base values are the board image size from JSON. The Coord values are its top-left on
	 * screen and the Size values its scaled on-screen size. The House values work the same way for
	 * one house image.
	 */
	private int mBoardBaseX;
	private int mBoardBaseY;
	private int mBoardCoordX;
	private int mBoardCoordY;
	private int mBoardSizeX;
	private int mBoardSizeY;
	private int mHouseBaseX;
	private int mHouseBaseY;
	private int mHouseSizeX;
	private int mHouseSizeY;
	private int actionBarSize;
	private int ActionBarPosX = 0;
	private int ActionBarPosY = 0;
	// Debug measures.
	private int debugX = 0;
	private int debugY = 0;

	/**
	 * Half the scaled house width, set in setHighlights. Used as the highlight circle radius and
	 * as the offset to a house's centre.
	 */
	int radius;
	private int textHeight;
	private int trayTextStart;

	ResourceHolder ActBarSeed = new ResourceHolder();
	ResourceHolder ActBarHole = new ResourceHolder();
	ResourceHolder ActBarExpand = new ResourceHolder();
	ResourceHolder ActBarExpandChat = new ResourceHolder();
	
	/**
	 * Seeds in hand, copied from the current playback step and drawn in the bar.
	 */
	private int hand;
	private int barColor = Color.argb(200, 0, 0, 0);
	private int trayColor = Color.argb(200, 0, 0, 0);
	private int greyColor = Color.rgb(139, 137, 137);
	private int greenColor = Color.rgb(92, 142, 47);
	private int yellowColor = Color.argb(130, 174, 180, 105);
	/**
	 * Alpha 1 rather than 0; this is the outer stop of the highlight gradients.
	 */
	private int transparentColor = Color.argb(1, 0, 0, 0);
	/**
	 * One Paint per house, each holding a radial gradient built for that house's screen position.
	 */
	Paint[] highlight;
	private final Paint mPaint = new Paint();
	private Paint barPaint = new Paint();
	private Paint barFont = new Paint();
	private Paint barFontHighlight = new Paint();
	private Paint barFont2 = new Paint();
	private Paint player1;
	private Paint player2;
	private Paint houseNumFont = new Paint();
	/**
	 * trayAnimDist is the pixels moved per tray step (converted from dp in Init). trayAnimDelay is
	 * the milliseconds between steps.
	 */
	private int trayAnimDist = 40;
	private int trayAnimDelay = 50;
	private boolean messageShowing = false;
	private int messageDisplayTime;
	private String messageText;
	private int buttonFontSize = 30;
	private Paint buttonFont = new Paint();
	private int textFontSize = 30;
	private Paint textFont = new Paint();

	private AyoGame ayoGame;

	public boolean disabled = false;

	/**
	 * Set by SetAllSeeds. The next onDraw clears it, moves State to IDLE and sends
	 * UI_NOTICE_BOARD_FULL_SET.
	 */
	boolean setting_all_seeds = false;

	/**
	 * Next realTimeState entry to apply. It equals ayoGame.maxRealTimeIndex when playback is
	 * finished or skipped.
	 */
	private int seedUpdateIndex;

	/**
	 * Ownership display flags. They start with both true, and ShowOwnership only ever sets one or
	 * both to true, never both false.
	 */
	private boolean show_p1_ownership = true;

	private boolean show_p2_ownership = true;
	private Paint house_highlight = new Paint();

	boolean move_over = false;
	

	public BoardView(Context context, AttributeSet attrs) {
	      super(context, attrs);
	}

	public BoardView(Context context, AttributeSet attrs, int defStyle) {
	    super(context, attrs, defStyle);
	}
	/**
	 * Sets up fonts and reads the board layout from R.raw.ayoboard. It must run before the view is
	 * sized, because SetBoard uses the resources and base measures stored here.
	 */
	public void Init(AyoGame ayo, int startingPlayer) {
		resources = this.getContext().getResources();
		barPaint.setColor(barColor);
		barFont.setTypeface(Typeface.createFromAsset(getContext().getApplicationContext().getAssets(), "fonts/jungle.ttf"));
		barFont.setColor(greyColor);
		barFont2.setTypeface(Typeface.createFromAsset(getContext().getApplicationContext().getAssets(), "fonts/xero4.ttf"));
		barFont2.setColor(greyColor);
		buttonFont.setTypeface(Typeface.createFromAsset(getContext().getApplicationContext().getAssets(), "fonts/dnk.ttf"));
		// dp to pixels with rounding: 30 dp at density 2.0 gives 60.5, truncated to 60.
		buttonFontSize = (int) (buttonFontSize * resources.getDisplayMetrics().density + 0.5f);
		buttonFont.setTextSize(buttonFontSize);
		buttonFont.setTextAlign(Paint.Align.LEFT);
		
		textFont.setTypeface(Typeface.createFromAsset(this.getContext().getApplicationContext().getAssets(), "fonts/dnk.ttf"));
		textFont.setColor(greyColor);
		textFontSize = (int) (textFontSize * resources.getDisplayMetrics().density + 0.5f);
		textFont.setTextSize(textFontSize);
		textFont.setTextAlign(Paint.Align.CENTER);
		
		houseNumFont.setColor(yellowColor);
		houseNumFont.setTypeface(Typeface.createFromAsset(getContext().getApplicationContext().getAssets(), "fonts/casps2.ttf"));
		houseNumFont.setTextAlign(Align.CENTER);
		houseNumFont.setTextSize(textFontSize * 1.6f);

		// Both names start in the plain font until setNameColors picks the current player.
		player1 = player2 = barFont;
		ayoGame = ayo;
		
		// Read all the board data from json file
		InputStream raw = resources.openRawResource(R.raw.ayoboard);
		InputStreamReader file = new InputStreamReader(raw);
		try {
			// The whole stream is read into a buffer sized by what available() reports, then
			// parsed as one JSON object.
			char[] readbuffer = new char[raw.available()];
			file.read(readbuffer, 0, raw.available());
			file.close();
			JSONObject jsonFile = new JSONObject(String.copyValueOf(readbuffer));
			// Size of action bar, converted from dp to pixels
			actionBarSize = (Integer) jsonFile.getJSONObject("action_bar").get("size");
			actionBarSize = (int) (actionBarSize * resources.getDisplayMetrics().density + 0.5f);
			
			//Defining action bar text size with the most important component as a ruler
			actionBarTextSize = (int) (actionBarTextSize * resources.getDisplayMetrics().density + 0.5f);
			
			// jungle and xero fonts are drawn larger than the others
			barFont.setTextSize( (int) ((actionBarTextSize) * FONT_JUNGLE_PTOF ));
			barFont2.setTextSize((int) ((actionBarTextSize * 2) * FONT_XERO_PTOF ));
			// The highlight paint copies barFont after its size is set, so names keep the same
			// size in either colour. setNameColors needs it to exist.
			barFontHighlight = new Paint(barFont);
			barFontHighlight.setColor(greenColor);
			barFontHighlight.setTextAlign(Align.RIGHT);
			setNameColors(startingPlayer);
			
			// The space left in the action bar after the two text rows, split into three equal gaps
			actionBarTextSpace = (int) ((actionBarSize - (actionBarTextSize * 2 )) / 3.0);
			
			// Bringing the board start coordinate to the top of the rest of the space
			mBoardCoordY = actionBarSize;
			// tray position y is 1.1 sized the action bar
			TrayPosY = (int) (actionBarSize * 1.1);
			trayAnimDist = (int) (trayAnimDist * resources.getDisplayMetrics().density + 0.5f);
			
			// Name, Seed, Hole and hand positions in terms of scale factor
			BarNamePos.xbase = (Double) jsonFile.getJSONObject("action_bar").get("name_x");
			BarSeedPos.xbase = (Double) jsonFile.getJSONObject("action_bar").get("seed_x");
			BarHolePos.xbase = (Double) jsonFile.getJSONObject("action_bar").get("hole_x");
			BarHandPos.xbase = (Double) jsonFile.getJSONObject("action_bar").get("hand_x");
			// Seed, Hole and expand image base sizes
			BarSeedSize.xbase = (Integer) jsonFile.getJSONObject("abar_seed_res").get("x");
			BarSeedSize.ybase = (Integer) jsonFile.getJSONObject("abar_seed_res").get("y");
			BarHoleSize.xbase = (Integer) jsonFile.getJSONObject("abar_hole_res").get("x");
			BarHoleSize.ybase = (Integer) jsonFile.getJSONObject("abar_hole_res").get("y");
			BarExpandSize.xbase = (Integer) jsonFile.getJSONObject("abar_expand_res").get("x");
			BarExpandSize.ybase = (Integer) jsonFile.getJSONObject("abar_expand_res").get("y");
			
			// Board size
			mBoardBaseX =(Integer) jsonFile.getJSONObject("board").get("x");
			mBoardBaseY = (Integer) jsonFile.getJSONObject("board").get("y");
			// Hole sizes
			mHouseBaseX =(Integer) jsonFile.getJSONObject("seed").get("x");
			mHouseBaseY = (Integer) jsonFile.getJSONObject("seed").get("y");
			//Hole positions
			JSONArray jsonArray = jsonFile.getJSONArray("holes");
			// The number of houses comes from the JSON holes array. It sizes seeds, positions and
			// the highlight paints.
			seeds = new int[jsonArray.length()];
			SeedPositions = new Measures[jsonArray.length()];
			for(int i =0; i < jsonArray.length(); i++){
				SeedPositions[i] = new Measures();
				SeedPositions[i].xbase = (Integer) jsonArray.getJSONObject(i).get("x");
				SeedPositions[i].ybase = (Integer) jsonArray.getJSONObject(i).get("y");
			}
			//Seed resource ids
			jsonArray = jsonFile.getJSONArray("seed_res"); 
			SeedResource = new ResourceHolder[jsonArray.length()];
			for(int i =0; i < jsonArray.length(); i++){
				SeedResource[i] = new ResourceHolder();
				String s_id = (String) jsonArray.getJSONObject(i).get("id");
				// Resolves a drawable by its name in this app's package. Resources.getIdentifier
				// returns 0 when the name is not found.
				int id = resources.getIdentifier(getContext().getPackageName() + ":drawable/" + s_id, null, null);
				SeedResource[i].res_id = id;
			}
			// resource ids
			FullBackground.res_id = resources.getIdentifier(getContext().getPackageName() + ":drawable/" + (String) jsonFile.getJSONObject("background_res").get("id"), null, null);
			Board.res_id = resources.getIdentifier(getContext().getPackageName() + ":drawable/" + (String) jsonFile.getJSONObject("board_res").get("id"), null, null);
			ActBarSeed.res_id = resources.getIdentifier(getContext().getPackageName() + ":drawable/" + (String) jsonFile.getJSONObject("abar_seed_res").get("id"), null, null);
			ActBarHole.res_id = resources.getIdentifier(getContext().getPackageName() + ":drawable/" + (String) jsonFile.getJSONObject("abar_hole_res").get("id"), null, null);
			ActBarExpand.res_id = resources.getIdentifier(getContext().getPackageName() + ":drawable/" + (String) jsonFile.getJSONObject("abar_expand_res").get("id"), null, null);
			ActBarExpandChat.res_id = resources.getIdentifier(getContext().getPackageName() + ":drawable/" + (String) jsonFile.getJSONObject("abar_expand_chat_res").get("id"), null, null);
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// Paints are created here, but their shaders are only set in setHighlights once SetBoard
		// knows screen positions.
		highlight = new Paint[SeedPositions.length];
		for(int i = 0; i < highlight.length; i++) {
			highlight[i] = new Paint();
			
		}
		// With delay 0 the seed message runs immediately. The following draw then reports
		// UI_NOTICE_BOARD_FULL_SET.
		SetAllSeeds(0);
	}
	/**
	 * Builds one radial gradient per house, centred on the house. It uses yellow for PLAYER1-owned
	 * houses and dark for all others, solid out to 30% of the radius and fading to the
	 * near-transparent colour at the edge. Gradients are in screen coordinates, so SetBoard calls
	 * this after every resize. Both axes use the width, so houses are treated as square.
	 */
	public void setHighlights(){
		for(int i = 0; i < highlight.length; i++) {
			radius = mHouseSizeX/2;
			int highlight_grad_y[] = { yellowColor, transparentColor};
			int highlight_grad_b[] = { Color.argb(120, 0, 0, 0), transparentColor};
			float high_pos[] = {0.3f, 1};
			if(ayoGame.ownership[i] == AyoGame.PLAYER1) {

				highlight[i].setShader(new RadialGradient(SeedPositions[i].x + mHouseSizeX/2, SeedPositions[i].y + mHouseSizeX/2,
						mHouseSizeX/2, highlight_grad_y, high_pos, Shader.TileMode.CLAMP));
			}else {

				highlight[i].setShader(new RadialGradient(SeedPositions[i].x + mHouseSizeX/2, SeedPositions[i].y + mHouseSizeX/2,
						mHouseSizeX/2, highlight_grad_b, high_pos, Shader.TileMode.CLAMP));
			}
		}	
	}
	/**
	 * Switches the expand icon between its chat and plain images. postInvalidate queues the redraw
	 * to the UI thread.
	 */
	public void setChat_notify(boolean state){
		chat_notify = state;
		postInvalidate();
	}
	/**
	 * The current player's name gets the green right-aligned highlight paint and the other name
	 * gets barFont.
	 */
	public void setNameColors(int curr_player) {
		player1 = curr_player == AyoGame.PLAYER1 ? barFontHighlight : barFont;
		player2 = curr_player == AyoGame.PLAYER2 ? barFontHighlight : barFont;
	}

	/**
	 * Letterboxes the board below the action bar. Example: board 800x480 (ratio 1.667) on a
	 * 1280x800 view with a 100 px bar gives avail_ratio 1280/700 = 1.83, so the height is used:
	 * 700 tall, 1166 wide, coordX 57, coordY 350+100-350 = 100, scale 1.4575.
	 */
	private void SetBoard() {
//		You must account for fit the board to devices with varying Aspect ratios. We do this as follows:
//		    Calculate the fit to width aspect and fit to height aspect ratio of the image.
//		    If ratio of available space is higher than ratio of fit to width Border the top and bottom of the image
//		    else border the sides of the image.
		float fit_ratio = (float)mBoardBaseX/mBoardBaseY;
		// The top should be after the action bar, so subtract that and the divide by two. 
		float avail_ratio = (float)FullScreenX/(FullScreenY - actionBarSize);
		if(avail_ratio >= fit_ratio){
			mBoardSizeY = FullScreenY - actionBarSize;
			mBoardSizeX =(int) (mBoardSizeY * fit_ratio);
		}else{
			mBoardSizeX = FullScreenX;
			mBoardSizeY = (int) ((1/fit_ratio) * mBoardSizeX);
		}
		// Centres the board vertically in the space under the bar.
		mBoardCoordY = ((FullScreenY - actionBarSize)/2) + actionBarSize - mBoardSizeY/2;
		mBoardCoordX = (FullScreenX - mBoardSizeX)/2;
		float scale = (float)mBoardSizeX/mBoardBaseX;
		// Evaluate the position of the proportions of the action bar elements
		BarNamePos.x = (int) (BarNamePos.xbase * FullScreenX);
		BarSeedPos.x = (int) (BarSeedPos.xbase * FullScreenX);
		BarHolePos.x = (int) (BarHolePos.xbase * FullScreenX);
		BarHandPos.x = (int) (BarHandPos.xbase * FullScreenX);
		// Action bar icons take 90% of the bar height, keeping their aspect ratio
		BarSeedSize.y = (int) (actionBarSize*0.9);
		// Keeps the aspect ratio: a 100 px bar gives icon height 90, and a 64x32 base then gives
		// width 180.
		BarSeedSize.x = (int) (((float)BarSeedSize.y / BarSeedSize.ybase) * BarSeedSize.xbase);
		BarHoleSize.y = (int) (actionBarSize*0.9);
		BarHoleSize.x = (int) (((float)BarHoleSize.y / BarHoleSize.ybase) * BarHoleSize.xbase);
		BarExpandSize.y = (int) (actionBarSize*0.9);
		BarExpandSize.x = (int) (((float)BarExpandSize.y / BarExpandSize.ybase) * BarExpandSize.xbase);
		// Bitmaps are prerendered at their exact on-screen size so onDraw draws them without
		// scaling.
		FullBackground.bitmap = CreateBitmap(FullBackground.res_id, FullScreenX, FullScreenY);
		Board.bitmap = CreateBitmap(Board.res_id, mBoardSizeX, mBoardSizeY);
		ActBarSeed.bitmap = CreateBitmap(ActBarSeed.res_id, BarSeedSize.x, BarSeedSize.y);
		ActBarHole.bitmap = CreateBitmap(ActBarHole.res_id, BarHoleSize.x, BarHoleSize.y);
		ActBarExpand.bitmap = CreateBitmap(ActBarExpand.res_id, BarExpandSize.x, BarExpandSize.y);
		ActBarExpandChat.bitmap = CreateBitmap(ActBarExpandChat.res_id, BarExpandSize.x, BarExpandSize.y);
		// Houses and their positions use the same scale as the board, so they stay aligned with
		// the board image.
		mHouseSizeX = (int) (mHouseBaseX * scale);
		mHouseSizeY = (int) (mHouseBaseY * scale);
		for(int i =0; i < SeedResource.length; i++){
			SeedResource[i].bitmap = CreateBitmap(SeedResource[i].res_id, mHouseSizeX, mHouseSizeY);
		}
		
		for(int i =0; i < SeedPositions.length; i++){
			SeedPositions[i].x = (int) (SeedPositions[i].xbase * scale) + mBoardCoordX;
			SeedPositions[i].y = (int) (SeedPositions[i].ybase * scale) + mBoardCoordY;
		}
		// The tray hangs just below the bar, 10% of the bar height lower.
		TrayPosTop = ActionBarPosY + (int) (actionBarSize * 1.1);
		Rect bounds = new Rect();
        // for calculating text and cell height
        String sampleText = "X";
        textFont.getTextBounds(sampleText, 0, sampleText.length(), bounds);
        // Height of a sample glyph plus 10%.
        textHeight = (int) (bounds.height() * 1.1);
		
		setHighlights();
	}

	/**
	 * Renders a drawable into a new ARGB bitmap of exactly x by y pixels, stretching it to fill.
	 */
	private Bitmap CreateBitmap(int drawable_id, int x, int y ) {

		Drawable dr = resources.getDrawable(drawable_id);
		Bitmap bitmap = Bitmap.createBitmap(x, y, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		dr.setBounds(0, 0, x, y);
		dr.draw(canvas);
		return bitmap;
	}

	@Override
	protected void onSizeChanged (int w, int h, int oldw, int oldh) {
		FullScreenX = w;
		FullScreenY = h;

		SetBoard();
	}
	@Override
	public void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		
		canvas.drawBitmap(FullBackground.bitmap, 0, 0, mPaint);
		canvas.drawBitmap(Board.bitmap, mBoardCoordX, mBoardCoordY, mPaint);
		if((!show_p1_ownership && show_p2_ownership) || (!show_p2_ownership && show_p1_ownership)){
			for(int i =0; i < SeedPositions.length; i++){
				canvas.drawBitmap(SeedResource[seeds[i]].bitmap, SeedPositions[i].x, SeedPositions[i].y, mPaint);
			}
		}
		for(int i =0; i < SeedPositions.length; i++){
			if(show_p1_ownership && ayoGame.ownership[i] == AyoGame.PLAYER1) {
				canvas.drawCircle(SeedPositions[i].x + radius, SeedPositions[i].y + radius, radius, highlight[i]);
			}else if(show_p2_ownership && ayoGame.ownership[i] == AyoGame.PLAYER2) {
				canvas.drawCircle(SeedPositions[i].x + radius, SeedPositions[i].y + radius, radius, highlight[i]);
			}
		}
		if(show_p1_ownership && show_p2_ownership){
			for(int i =0; i < SeedPositions.length; i++){
				canvas.drawBitmap(SeedResource[seeds[i]].bitmap, SeedPositions[i].x, SeedPositions[i].y, mPaint);
			}
		}
		for(int i =0; i < SeedPositions.length; i++){
			// Houses whose seed index is above 7 also get the number printed at the house centre.
			if(seeds[i] > 7) {
				canvas.drawText(""+ seeds[i], SeedPositions[i].x+radius, SeedPositions[i].y+radius, houseNumFont);
			}
		 }
		barPaint.setColor(barColor);
		canvas.drawRect(ActionBarPosX, ActionBarPosY, FullScreenX, ActionBarPosY + actionBarSize, barPaint);
		barPaint.setColor(trayColor);
		// The tray is drawn every frame; with TrayPosY equal to TrayPosTop it has zero height.
		canvas.drawRect(ActionBarPosX, TrayPosTop, FullScreenX, TrayPosY, barPaint);
		// Icons are 90% of the bar height, so they move down by half the spare 10%: a 90 px icon
		// gives int(9)/2 = 4 px.
		canvas.drawBitmap(ActBarSeed.bitmap, BarSeedPos.x, ActionBarPosY + (int) (BarSeedSize.y * 0.1) / 2, mPaint);
		canvas.drawBitmap(ActBarHole.bitmap, BarHolePos.x, ActionBarPosY + (int) (BarHoleSize.y * 0.1) / 2, mPaint);
		if(chat_notify){
			// The expand icon is right-aligned, with a margin of 10% of its width.
			canvas.drawBitmap(ActBarExpandChat.bitmap, 
					FullScreenX - BarExpandSize.x - (int) (BarExpandSize.x * 0.1), ActionBarPosY + (int) (BarExpandSize.y * 0.1) / 2, mPaint);
		}else{
			canvas.drawBitmap(ActBarExpand.bitmap, 
					FullScreenX - BarExpandSize.x - (int) (BarExpandSize.x * 0.1), ActionBarPosY + (int) (BarExpandSize.y * 0.1) / 2, mPaint);
		}
		//
		// Displaying Names
		//
		barFont.setTextAlign(Align.RIGHT);
		// Row one's baseline is at space+size and row two's at 2*space+2*size, which splits the
		// bar into three equal gaps.
		canvas.drawText(ayoGame.player1Name, BarSeedPos.x - (int) (BarSeedSize.x * 0.1) * 4, ActionBarPosY + actionBarTextSpace + actionBarTextSize , player1);
		canvas.drawText(ayoGame.player2Name, BarSeedPos.x - (int) (BarSeedSize.x * 0.1) * 4, ActionBarPosY + (actionBarTextSpace * 2 ) +  (actionBarTextSize * 2), player2);
		//
		// Displaying Capture count
		//
		barFont.setTextAlign(Align.LEFT);
		canvas.drawText("x" + capture1, BarSeedPos.x + BarSeedSize.x +  (int) (BarSeedSize.x * 0.1) / 2, ActionBarPosY + actionBarTextSpace + actionBarTextSize , barFont);
		canvas.drawText("x" + capture2, BarSeedPos.x + BarSeedSize.x +  (int) (BarSeedSize.x * 0.1) / 2, ActionBarPosY + (actionBarTextSpace * 2) +  (actionBarTextSize * 2), barFont);
		canvas.drawText("x" + ayoGame.player1Holes, BarHolePos.x+BarHoleSize.x+ (int) (BarHoleSize.x * 0.1) / 2, ActionBarPosY + actionBarTextSpace + actionBarTextSize , barFont);
		canvas.drawText("x" + ayoGame.player2Holes, BarHolePos.x+BarHoleSize.x+ (int) (BarHoleSize.x * 0.1) / 2, ActionBarPosY + (actionBarTextSpace * 2) +  (actionBarTextSize * 2), barFont);
		// The hand count uses the larger barFont2 on the second row's baseline.
		canvas.drawText("" + hand, BarHandPos.x, ActionBarPosY + actionBarTextSize * 2 + actionBarTextSpace, barFont2);
		if(trayState == TRAY_OPEN && messageShowing) {
			canvas.drawText(messageText, FullScreenX/2 , trayTextStart, textFont);
		}

		// Completes SetAllSeeds only once the new seeds have actually been drawn.
		if(setting_all_seeds) {
			setting_all_seeds = false;
			State = IDLE;
			ayoGame.eventNotice(UI_NOTICE_BOARD_FULL_SET);
		}
	}
	
	/**
	 * One tray animation step, run by handler message 0. Example with top 110, open height 170 and
	 * step 40: 110, 150, then 170, where it opens and waits messageDisplayTime. The next step
	 * starts it going up, and on reaching TrayPosTop it closes and sends UI_NOTICE_MESSAGE_DONE
	 * with nothing more scheduled. If messageShowing is false when the tray opens, no further step
	 * is scheduled.
	 */
	private void updateAnim() {
		if(trayState == TRAY_GOING_DOWN) {
			TrayPosY += trayAnimDist;
			if(TrayPosY > TraySizeY)TrayPosY = TraySizeY;
	
		}else if(trayState == TRAY_GOING_UP){
			TrayPosY -= trayAnimDist;
			if(TrayPosY < TrayPosTop)TrayPosY = TrayPosTop;
		}else if(trayState == TRAY_OPEN && messageShowing) {
			messageShowing = false;
			trayState = TRAY_GOING_UP;
		}
		invalidate();
		if(trayState == TRAY_GOING_DOWN && TrayPosY == TraySizeY) {
			trayState = TRAY_OPEN;
			if(messageShowing)mRedrawHandler.sleep_tray(messageDisplayTime);
		}else if(trayState == TRAY_GOING_UP && TrayPosY == TrayPosTop) {
			trayState = TRAY_CLOSED;
			ayoGame.eventNotice(UI_NOTICE_MESSAGE_DONE);
		}else {
			mRedrawHandler.sleep_tray(trayAnimDelay);
		}
	}
	
	

	/**
	 * Runs timed work by message code: 0 advances the tray, 1 plays the next seed step, 2 reports
	 * UI_NOTICE_SHOWN_HOUSES. Each sleep_ method first removes any pending message of its own
	 * code, so at most one of each kind is queued.
	 */
	class RefreshHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			if(msg.what == 0) {
				updateAnim();
			}else if(msg.what == 1) {
				UpdateSeeds();
			}else if(msg.what == 2) {
				ayoGame.eventNotice(UI_NOTICE_SHOWN_HOUSES);
			}
		}

		public void sleep_tray(long delayMillis) {
			this.removeMessages(0);
			sendMessageDelayed(obtainMessage(0), delayMillis);
		}
		
		public void sleep_seeds(long delayMillis) {
			this.removeMessages(1);
			sendMessageDelayed(obtainMessage(1), delayMillis);
		}
		public void sleep_shohHouses(long delayMillis) {
			this.removeMessages(2);
			sendMessageDelayed(obtainMessage(2), delayMillis);
		}
	};
	/**
	 * Created with the view, so it posts to the looper of the thread that builds the view.
	 */
	private RefreshHandler mRedrawHandler = new RefreshHandler();
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int X, Y;
		if(!disabled) {
			if (event.getAction() == MotionEvent.ACTION_UP) {
				X = (int) event.getX();
				Y = (int) event.getY();
				if(State != MOVING) {
					for(int i =0; i < SeedPositions.length; i++){
						if(checkInterseection(SeedPositions[i].x, SeedPositions[i].y, mHouseSizeX, mHouseSizeY, X, Y)) {
							ayoGame.playMove(i);
							break;
						}

					}
				}
				if(checkInterseection(FullScreenX - BarExpandSize.x, ActionBarPosY, BarExpandSize.x, BarExpandSize.y, X, Y)){
					
					ayoGame.eventNotice(UI_NOTICE_MENU_CLICKED);
				}
				
			}
		}
		return true;
	}
	
	/**
	 * All edges are inclusive: a box at 100 with length 50 accepts 100 through 150.
	 */
	private boolean checkInterseection(int posx, int posy,int lengthx, int lengthy, int x, int y) {
		return x >= posx && x <= (posx + lengthx) && y >= posy && y <= (posy+lengthy);
	}
	
	/**
	 * Tray height and text baseline come from the message's text bounds. For a 40 px tall text the
	 * tray opens to TrayPosTop+56 with the baseline at TrayPosTop+48. This needs SetBoard to have
	 * set TrayPosTop.
	 */
	public void SetMessage(String text, int duration) {
		messageDisplayTime = duration;
		messageText = text;
		messageShowing = true;
		Rect bounds = new Rect();
        textFont.getTextBounds(text, 0, text.length(), bounds);
		TraySizeY = TrayPosTop + (int) (bounds.height() * 1.4);
		trayTextStart = TrayPosTop + (int) (bounds.height() * 1.2);
		trayState = TRAY_GOING_DOWN;
		mRedrawHandler.sleep_tray(trayAnimDelay);
	}
	

	/**
	 * Copies ayoGame.content into seeds, clamped to the last image index: with 12 images, 20 seeds
	 * shows index 11. Setting seedUpdateIndex to maxRealTimeIndex makes UpdateSeeds skip playback
	 * and only redraw.
	 */
	public void SetAllSeeds(int delay) {
		for(int i = 0; i < seeds.length; i++){
			
			seeds[i] = (SeedResource.length - 1) < ayoGame.content[i] ? (SeedResource.length - 1 ): ayoGame.content[i];
		}
		setting_all_seeds = true;
		seedUpdateIndex = ayoGame.maxRealTimeIndex;
		mRedrawHandler.sleep_seeds(delay);
		
	}


	/**
	 * PLAYER1 or PLAYER2 shows only that player's highlights and sends UI_NOTICE_SHOWN_HOUSES
	 * after delay. -1 shows both and sends nothing. Any other id changes nothing. No redraw is
	 * requested here.
	 */
	public void ShowOwnership(int delay, int playerId) {
		if(playerId == AyoGame.PLAYER1) {
			show_p1_ownership = true;
			show_p2_ownership = false;
			mRedrawHandler.sleep_shohHouses(delay);
		}else if(playerId == AyoGame.PLAYER2) {
			show_p2_ownership = true;
			show_p1_ownership = false;
			mRedrawHandler.sleep_shohHouses(delay);
		}else if(-1 == playerId) {
			show_p2_ownership = true;
			show_p1_ownership = true;
		}
	}

	/**
	 * Starts playback at the first realTimeState entry immediately. MOVING blocks house taps until
	 * the move is over.
	 */
	public void Play() {
		State = MOVING;
		seedUpdateIndex = 0;
		mRedrawHandler.sleep_seeds(0);
	}
	
	/**
	 * Applies one realTimeState step, then schedules the next after 500 ms. An emptied house plays
	 * the capture sound if the previous step held seedsPerHouse seeds, and otherwise plays pickup.
	 * A non-empty house plays drop. At the end, unless a full set is pending, it flags move_over,
	 * sends UI_NOTICE_MOVE_OVER and returns to IDLE.
	 */
	private void UpdateSeeds() {
		if(seedUpdateIndex < ayoGame.maxRealTimeIndex) {
			seeds[ayoGame.realTimeState[seedUpdateIndex].house] = (SeedResource.length - 1) < ayoGame.realTimeState[seedUpdateIndex].seeds ? 
							(SeedResource.length - 1): ayoGame.realTimeState[seedUpdateIndex].seeds;
			capture1 = ayoGame.realTimeState[seedUpdateIndex].p1Capture;
			capture2 = ayoGame.realTimeState[seedUpdateIndex].p2Capture;
			hand = ayoGame.realTimeState[seedUpdateIndex].hand;
			invalidate();
			// The seedUpdateIndex == 0 test short-circuits before the previous entry is read, and
			// the next branch can only be reached when the index is above 0.
			if((ayoGame.realTimeState[seedUpdateIndex].seeds == 0 && (seedUpdateIndex == 0 || 
					( ayoGame.realTimeState[seedUpdateIndex-1].seeds != ayoGame.seedsPerHouse)))){
				
				ayoGame.PlaySound(ayoGame.pickup);
			}else if(ayoGame.realTimeState[seedUpdateIndex].seeds == 0 && 
						( ayoGame.realTimeState[seedUpdateIndex-1].seeds ==  ayoGame.seedsPerHouse)) {
				ayoGame.PlaySound(ayoGame.capture);
			}else if(ayoGame.realTimeState[seedUpdateIndex].seeds != 0) {
				ayoGame.PlaySound(ayoGame.drop);
			}
			seedUpdateIndex++;
			mRedrawHandler.sleep_seeds(500);
		}else if(seedUpdateIndex == ayoGame.maxRealTimeIndex) {
			if(!setting_all_seeds) {
				move_over = true;
				ayoGame.eventNotice(UI_NOTICE_MOVE_OVER);
				State = IDLE;
			}else {
				invalidate();
			}
			
		}
	}
	/**
	 * Recycles each prerendered bitmap. The null checks cover a call before the first SetBoard.
	 * Drawing a recycled bitmap throws, so the view must not draw again after this.
	 */
	public void freeBitmaps(){
		if(FullBackground.bitmap != null)
			FullBackground.bitmap.recycle();
		if(Board.bitmap != null)
			Board.bitmap.recycle();
		if(SeedResource != null){
			for(int i =0; i < SeedResource.length; i++){
				if(SeedResource[i].bitmap != null)
					SeedResource[i].bitmap.recycle();
			}
		}
		if(ActBarSeed.bitmap != null)
			ActBarSeed.bitmap.recycle();
		if(ActBarHole.bitmap != null)
			ActBarHole.bitmap.recycle();
		if(ActBarExpand.bitmap != null)
			ActBarExpand.bitmap.recycle();
		if(ActBarExpandChat.bitmap != null)
			ActBarExpandChat.bitmap.recycle();
	}

	/**
	 * xbase and ybase are layout values read from JSON; x and y are the derived screen pixels.
	 */
	private class Measures{
		int x;
		int y;
		Integer xbase;
		Integer ybase;
	}
	private class ResourceHolder{
		Bitmap bitmap;
		int res_id;
	}
	/**
	 * xbase is a fraction of the view width, and x is the pixel position it gives.
	 */
	private class MeasuresFract{
		int x;
		Double xbase;
	}
	/**
	 * create sizes a button to its text plus a margin of 40% of the text height on each side:
	 * 100x30 text gives a margin of 12 and a 124x54 bitmap. It sets the passed font's colour to
	 * black and draws the text with its baseline one margin above the bottom.
	 */
	private class ButtonResource{
		Bitmap bitmap_up;
		Bitmap bitmap_down;
		int pos_x;
		int pos_y;
		boolean up = true;
		int x;
		int y;
		private void create(String text, Paint font) {
			Rect bounds = new Rect();
	        font.getTextBounds(text, 0, text.length(), bounds);
	        x = bounds.width();
			y = bounds.height();
			int margin = (int) (y * 0.4);
			y = y + margin*2;
			x = x + margin*2;
			Drawable dr = resources.getDrawable(R.drawable.buttonc);
			bitmap_up = Bitmap.createBitmap(x, y, Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(bitmap_up);
			font.setColor(Color.BLACK);
			dr.setBounds(0, 0, x, y);
			dr.draw(canvas);
			canvas.drawText(text, margin, y - margin, font);
		}
	}
}
