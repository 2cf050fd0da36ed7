/*
 * Shows one selected country in a draggable, scrollable, collapsible panel. For a foreign country
 * it shows diplomatic figures and action buttons. For the player's own country it shows policy
 * sliders, an army-composition bar and side buttons instead. refreshButtons rebuilds button labels
 * and colours from live country data. It runs from setCountry and every 0.25 s from updateTimers,
 * and ends by calling layoutPanel, which stacks the visible buttons and sets contentBottom;
 * getHeight turns that into scrollRange. A drag starts in touchDown2, isInside updates the dragged
 * value from the pointer x, and touchUp2 commits it through sendPendingActions as one action. draw
 * records the absolute row positions that touchDown2, getHighlightRect and moveChildren read
 * afterwards, so hit testing follows the last drawn frame.
 */
package app.ui;

import app.assets.GameImages;
import app.assets.ImageEntry;
import app.assets.ImageManager;
import app.audio.SoundManager;
import app.util.MiscUtils;
import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.math.MathUtils;
import app.core.GdxContext;
import com.badlogic.gdx.graphics.Texture;
import app.war.ActionListener;
import app.war.ActionSender;
import app.war.CloseListener;
import app.war.ConfirmListener;
import app.war.CountryTemplate;
import app.war.MenuListener;
import app.war.TributeListener;
import app.war.Ui;
import app.widget.LabelWidget;
import app.widget.LabeledButton;
import app.widget.Widget;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.GlyphLayout;

import game.country.TutorialStep;
import game.country.Country;
import game.country.EpochState;
import game.country.FormableManager;
import game.country.GameManager;
import game.country.GovernmentForm;
import game.country.LanguageManager;
import game.country.TutorialManager;

import java.util.ArrayList;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;

import ru.nortarex.david.cgs.game.actions.InternalPoliticsAction;
import ru.nortarex.david.cgs.game.actions.SendGiftAction;
import ru.nortarex.david.cgs.game.actions.TributeAction;

public final class DiplomacyPanel extends UiWidget {

   /**
    * Used as the general text and outline colour: header box fill, row values, slider labels and
    * the enabled text of the finance button.
    */
   public static final Color accentColor = Ui.outlineColor;
   public static final Color dimTextColor = new Color(0.4f, 0.35f, 0.3f, 1f);
   public static final Color mutedColor = new Color(0.75f, 0.7f, 0.63f, 1f);
   public static final Color allyColor = new Color(0.15f, 0.50f, 0.15f, 1f);        // Зелёный для статуса АЛЬЯНС
   public static final Color puppetColor = new Color(0.20f, 0.35f, 0.65f, 1f);      // Синий для статуса МАРИОНЕТКА
   public static final Color homeCountryColor = new Color(0.55f, 0.40f, 0.10f, 1f); // Заголовок собственной страны игрока
   /**
    * Fill of the finance button when the player has enough gold for getFinanceCost.
    */
   public static final Color goldColor = Color.valueOf("d4af37ff");
   /**
    * Fill of the alliance button when an alliance can be proposed or the player's alliance can be
    * managed.
    */
   public static final Color allianceColor = Color.valueOf("57624dff");
   /**
    * Fill of the puppet button once the influence or strength-and-relation requirement in
    * refreshButtons is met.
    */
   public static final Color puppetButtonColor = Color.valueOf("1e3a8aff");
   public static final Color espionageColor = Color.valueOf("4c1d95ff");         // Тёмно-фиолетовый для шпионажа
   public static final Color supportColor = Color.valueOf("2d6a4fff");           // Тёмно-зелёный для поддержки
   /**
    * Fill of the gift slider and of the gift send button when sending is possible.
    */
   public static final Color greenBarColor = Color.valueOf("1b8a4eff");
   public static final Color lineColor = Color.valueOf("cfc5baff");              // Цвет разделительной линии
   public static final Color barFillColor = Color.valueOf("57624dff");           // Заливка полосы отношений
   /**
    * Colour of the influence value and of the finance-cost value in the foreign-country rows.
    */
   public static final Color infoColor = Color.valueOf("665a47ff");
   /** Colour the game screen gives the ultimatum button when it builds the panel; refreshButtons repaints it. */
   public static final Color ULTIMATUM_COLOR = Ui.actionColor;

   // Ключи ресурсов для дарения и ключи их локализованных названий
   public static final String[] resourceKeys = {"gold", "iron", "coal", "oil", "timber", "rubber", "aluminum", "uranium",
         "copper", "steel", "fuel", "ammo", "mechParts", "electronics", "trucks", "consumerGoods"};
   /**
    * Localisation keys for the display names, parallel by index to resourceKeys; drawGiftPanel and
    * the gift-sent message both read them through selectedResourceIndex.
    */
   public static final String[] resourceLabelKeys = {"res_gold", "res_iron", "res_coal", "res_oil", "res_wood", "res_rubber",
         "res_aluminum", "res_uranium", "res_copper", "res_steel", "res_fuel", "res_ammo", "res_parts",
         "res_electronics", "res_trucks", "res_consumer_goods"};

   /**
    * Looked up in GameManager.countries by selectedCountry.key in setCountry; it stays null when
    * nothing is selected or the key is not in the map, and most of the panel then shows the
    * "select country" prompt.
    */
   public Country viewedCountry;              // Актуальная Country выбранной страны
   /**
    * Its id is compared with playerCountryId to switch between own-country and foreign mode, and
    * its key is the target of every action the panel sends.
    */
   public CountryTemplate selectedCountry;
   /**
    * A value of -1 means no player country, in which case every selected country is treated as
    * foreign.
    */
   public int playerCountryId;

   public ActionListener actionListener;
   public CloseListener closeListener;
   public ConfirmListener confirmListener;
   public MenuListener menuListener;
   public TributeListener tributeListener;
   /** Дипломатические действия выполняются через actionSender. */
   public ActionSender actionSender;

   // Кнопки и заголовок
   public LabelWidget titleLabel;
   public LabeledButton financeButton;
   public LabeledButton allianceButton;
   public LabeledButton puppetButton;
   public LabeledButton controlButton;
   public LabeledButton declareWarButton;
   public LabeledButton ultimatumButton;
   public LabeledButton espionageButton;
   public LabeledButton intelButton;
   public LabeledButton supportButton;
   // Боковые кнопки справа от панели (видны только для страны игрока)
   public LabeledButton scrollUpWidget;
   public LabeledButton scrollDownWidget;
   public LabeledButton sideWidgetA;
   public LabeledButton sideWidgetB;

   /**
    * Hidden whenever setCountry runs and whenever this panel is hidden.
    */
   public CountryStatisticsPanel parentPanel;

   // Состояние разведки и шпионажа
   public boolean espionageActive;
   public boolean intelActive;
   /**
    * When true and the intel button is visible, layoutPanel reserves 244 Ui.scale units below the
    * espionage row and draw paints drawIntelPanel there.
    */
   public boolean showIntelPanel;
   /**
    * Kept in 0..100 by addIntelProgress; draw uses it for the operation bar's fill and label.
    */
   public int intelProgress;                   // 0..100%
   /**
    * When non-null and different from the key passed to setCountry, the espionage and intel state
    * is reset on the switch.
    */
   public String lastCountryId;

   // Позиции строк показателей (для подсветки и подсказок)
   public int rowHeight;
   public int labelX;
   public int valueX;
   /**
    * Absolute screen Y of the rows as last drawn, already shifted by scrolling; 0 means the row is
    * not on screen, and every reader checks for a positive value first.
    */
   public int pointsRowY;
   public int workersRowY;
   public int armyRowY;
   public int revolutionRowY;
   public int nuclearRowY;
   /**
    * Set only while the management tab is drawn and zeroed on the army tab; militaryRowY is
    * handled the other way round, so at most one of the two blocks is hit-testable.
    */
   public int taxationRowY;
   public int armyRowYValue;
   public int militaryRowY;

   // Вкладки: 0 = управление, 1 = армия
   public int armyTab;
   /**
    * Tab strip geometry recorded by draw and hit-tested by touchUp2 and getHighlightRect.
    */
   public int tabRowY;
   public int managementTabX;
   public int armyTabX;
   public int tabWidth;
   public int tabHeight;

   // Целевые значения внутренней политики
   public int taxation;
   public int conscription;
   public int socialSecurity;
   public int scienceFunding;
   public int militarySpending;
   public int nuclearSpending;
   /**
    * Infantry share is kept at 20 or more; artillery is stored and the tank share is whatever
    * remains of 100 (see draw's army tab).
    */
   public int infantryPct;
   public int artilleryPct;

   /**
    * Only one of these is set by a single touchDown2 press; isInside reads them to know which
    * value to move, and sendPendingActions clears them all on release.
    */
   public boolean draggingTax;
   public boolean draggingConscription;
   public boolean draggingSocial;
   public boolean draggingScience;
   public boolean draggingMilitary;
   public boolean draggingNuclear;
   public boolean armyDragInfantry;
   public boolean armyDragArtillery;
   /**
    * Wall-clock time of the last slider sound, used to play it at most once per 100 ms while
    * dragging.
    */
   public long lastSliderTime;

   // Дань марионетки: от -100 до 100
   public boolean draggingGoldTribute;
   public boolean draggingResTribute;
   /**
    * Tribute percentages in -100..100 snapped to steps of 5; synced from the puppet in
    * refreshButtons unless being dragged, and sent as one TributeAction on release.
    */
   public int goldTributePercent;
   public int resTributePercent;

   /**
    * Drags are relative: isInside adds the pointer's x movement since the press, converted to
    * percent of the bar width, to the value captured at the press.
    */
   public int dragStartX;
   public float dragStartValue;

   // Панель дарения ресурсов
   public boolean showGiftPanel;
   public boolean draggingGift;
   /**
    * Share of the selected resource to give, 0..100 in steps of 5; the sent action carries this
    * percentage, not an amount.
    */
   public int giftPercent;
   public int selectedResourceIndex;

   /**
    * Written by draw when the pointer hovers a row and consumed at the end of the same draw, so
    * the last hover test in a frame decides the tooltip.
    */
   public String tooltipText;

   /**
    * While messageTimer is positive, draw shows this text in place of the info rows and
    * layoutPanel reserves 140 Ui.scale units for it.
    */
   public String messageText;                  // Временное сообщение вместо содержимого
   public float messageTimer;
   public Color messageColor;

   /**
    * Accumulates frame time; updateTimers calls refreshButtons and resets it once 0.25 s have
    * passed.
    */
   public float statusTimer;                   // Таймер периодического обновления кнопок

   /**
    * When set, getHeight returns only header height, draw stops after the header, and the touch
    * handlers stop after their header checks.
    */
   public boolean collapsed;                   // Свёрнута ли панель
   /**
    * Set by pressing the header outside the collapse button; isInside then moves the whole panel
    * instead of any slider.
    */
   public boolean draggingScroll;              // Перетаскивается ли панель за заголовок
   public int dragOffsetX;
   public int dragOffsetY;

   // Прокрутка содержимого панели
   public float contentScroll;
   /**
    * Recomputed on each getHeight call as the content height that does not fit on screen; 0
    * disables scrolling.
    */
   public float scrollRange;
   /**
    * Scroll speed in units per 60 Hz frame; set from the last drag step and decayed by
    * updateTimers for inertia, zeroed by the wheel and by setCountry.
    */
   public float scrollVelocity;
   public boolean draggingSlider;              // Идёт ли прокрутка перетаскиванием
   /**
    * Pointer y at the previous drag step; -1 means no scroll drag is in progress.
    */
   public int scrollDragLastY;
   /**
    * Content height measured from posY, including scroll-independent offsets; layoutPanel writes
    * it and getHeight reads it.
    */
   public int contentBottom;

   /**
    * Initial state the game screen sets when it builds the panel (GameScreen.buildPanels): the
    * per-action sent flags, cooldowns, pending flags and amounts, the cached figures of the
    * viewed country and the tooltip and highlight animation. The panel's own rules work from the
    * country data instead (getFinanceCost, refreshButtons, the button listeners), so these hold
    * only what the builder gives them.
    */
   public int sabotageTicks;
   public boolean allianceSent, puppetSent, supportSent, financeSent;
   public int allianceCooldown, puppetCooldown, supportCooldown, financeCooldown;
   public boolean warPending, ultimatumPending, proxyPending, espionagePending, intelPending, releasePending;
   public int financeAmount, financeOffset, espionageCost, intelCost, supportAmount, puppetCost;
   public int tradeBalance, relationScore, actionCooldown, allianceThreshold;
   public boolean statsVisible, politicsVisible, formablesVisible, releaseVisible;
   public int population, economy, armySize, navySize, airForce, stability, approval;
   public int relations, opinion, trust, tension, warScore, allyCount, enemyCount, puppetCount;
   public int espionageChance, intelLevel;
   public float espionageTimer, tooltipTimer, pulse;
   public Color highlightColor;

   /** Same as {@link #setBoundsChildren}. */
   public final void layout(int x, int y, int width, int height, ArrayList children, boolean visible, boolean moveChildren) {
      setBoundsChildren(x, y, width, height, children, visible, moveChildren);
   }

   /**
    * Returns the combined strength of the country's alliance: every allied country whose leader
    * name equals this one's, itself included when it is in the map. A non-ally or a null leader
    * counts alone. With two members of strength 100 and 50 the result is 150. refreshButtons uses
    * it to require a bloc more than twice as strong for a puppet demand.
    */
   public static int getAllianceStrength(Country c, ConcurrentHashMap<String, Country> countries) {
      if (!c.isAlly()) return c.calculateTotalStrength();
      String leader = c.getAllianceLeaderName();
      if (leader == null) return c.calculateTotalStrength();
      int total = 0;
      for (Country m : countries.values()) {
         if (m.isAlly() && leader.equals(m.getAllianceLeaderName()))
            total += m.calculateTotalStrength();
      }
      return total;
   }

   /**
    * Draws a 0..100 slider: filled width is the clamped value as a share of w, and the colour is
    * blended from lowColor to highColor by the value. Amber markers show the government form's
    * limits, then a handle is centred on the fill edge. With w 200 and val 30 the fill is 60 wide
    * and the handle is centred 60 from x.
    */
   public static void drawTaxBar(com.badlogic.gdx.graphics.g2d.SpriteBatch c, int x, int y, int w, int barH, int val,
         Color lowColor, Color highColor, float taxMin, float taxMax) {
      Color bgColor = Ui.barBackground;
      Color borderColor = Ui.outlineColor;
      Ui.drawRoundRect(x, y, w, barH, Ui.scale(1), bgColor, borderColor, c);
      float fw = w;
      int fillW = (int) (Math.max(0, Math.min(100, val)) / 100.0F * fw);
      c.setColor(new Color(lowColor).lerp(highColor, val / 100.0F));
      if (fillW > 0)
         ImageManager.getImage(GameImages.pixel).drawScaled(c, Ui.scale(1) + x, Ui.scale(1) + y, fillW - Ui.scale(2), barH - Ui.scale(2));
      c.setColor(Color.WHITE);
      // Маркеры допустимых границ формы правления
      int markW = Ui.scale(2);
      int markH = Ui.scale(4) + barH;
      int markY = y - Ui.scale(2);
      c.setColor(Color.valueOf("ffb300cc"));
      // A lower limit of 0 and an upper limit of 0 or 100 mean "no limit", so those markers are
      // skipped; social and science rows pass 0 and 100 and get none.
      if (taxMin > 0.0F) {
         int markX = x + (int) (taxMin / 100.0F * fw) - markW / 2;
         ImageManager.getImage(GameImages.pixel).drawScaled(c, markX, markY, markW, markH);
      }
      if (taxMax < 100.0F && taxMax > 0.0F) {
         int markX = x + (int) (taxMax / 100.0F * fw) - markW / 2;
         ImageManager.getImage(GameImages.pixel).drawScaled(c, markX, markY, markW, markH);
      }
      // Бегунок
      c.setColor(Color.WHITE);
      int handleW = Ui.scale(14);
      int handleH = Ui.scale(8) + barH;
      int halfHandle = handleW / 2;
      int handleY = y - (handleH - barH) / 2;
      // The handle may hang half its width outside the bar but never further, so at 0 and 100 it
      // stays centred on the bar ends.
      int handleX = Math.max(x - halfHandle, Math.min(x + w - halfHandle, x + fillW - halfHandle));
      Color handleBg = Color.valueOf("e6dbd1ff");
      Ui.drawRoundRect(handleX, handleY, handleW, handleH, Ui.scale(1), handleBg, borderColor, c);
   }

   /**
    * Same layout as drawTaxBar with a fixed good-to-bad colour blend, plus faint markers at 15%
    * and 50% drawn before the government form's limit markers.
    */
   public static void drawMilitaryBar(com.badlogic.gdx.graphics.g2d.SpriteBatch c, int x, int y, int w, int barH, int val,
         float taxMin, float taxMax) {
      Color bgColor = Ui.barBackground;
      Color borderColor = Ui.outlineColor;
      Ui.drawRoundRect(x, y, w, barH, Ui.scale(1), bgColor, borderColor, c);
      float fw = w;
      int fillW = (int) (Math.max(0, Math.min(100, val)) / 100.0F * fw);
      Color goodColor = Color.valueOf("91c068ff");
      Color badColor = Color.valueOf("d44646ff");
      c.setColor(new Color(goodColor).lerp(badColor, val / 100.0F));
      if (fillW > 0)
         ImageManager.getImage(GameImages.pixel).drawScaled(c, Ui.scale(1) + x, Ui.scale(1) + y, fillW - Ui.scale(2), barH - Ui.scale(2));

      // Белые маркеры на 15% и 50%
      int markW = Ui.scale(2);
      int markH = Ui.scale(4) + barH;
      int markY = y - Ui.scale(2);
      c.setColor(Color.valueOf("ffffff88"));
      int halfMark = markW / 2;
      ImageManager.getImage(GameImages.pixel).drawScaled(c, x + (int) (0.15F * fw) - halfMark, markY, markW, markH);
      ImageManager.getImage(GameImages.pixel).drawScaled(c, x + (int) (0.5F * fw) - halfMark, markY, markW, markH);

      // Маркеры допустимых границ формы правления
      c.setColor(Color.WHITE);
      c.setColor(Color.valueOf("ffb300cc"));
      if (taxMin > 0.0F) {
         ImageManager.getImage(GameImages.pixel).drawScaled(c, x + (int) (taxMin / 100.0F * fw) - halfMark, markY, markW, markH);
      }
      if (taxMax < 100.0F && taxMax > 0.0F) {
         ImageManager.getImage(GameImages.pixel).drawScaled(c, x + (int) (taxMax / 100.0F * fw) - halfMark, markY, markW, markH);
      }

      // Бегунок
      c.setColor(Color.WHITE);
      int handleW = Ui.scale(14);
      int handleH = Ui.scale(8) + barH;
      int halfHandle = handleW / 2;
      int handleY = y - (handleH - barH) / 2;
      int handleX = Math.max(x - halfHandle, Math.min(x + w - halfHandle, x + fillW - halfHandle));
      Color handleFill = Color.valueOf("e6dbd1ff");
      Ui.drawRoundRect(handleX, handleY, handleW, handleH, Ui.scale(1), handleFill, borderColor, c);
   }

   /**
    * Draws a signed -100..100 bar that fills outward from the centre: fill width is |value| / 200
    * of w, so a full value fills one half. For w 200, value 50 fills 50 to the right of centre;
    * -100 fills 100 to the left. The handle sits at (value + 100) / 200 of the width, the centre
    * for 0.
    */
   public static void drawBalanceBar(int x, int y, int w, int h, int value, Color fillColor, com.badlogic.gdx.graphics.g2d.SpriteBatch c) {
      Color bgColor = Ui.barBackground;
      Color borderColor = Ui.outlineColor;
      Ui.drawRoundRect(x, y, w, h, Ui.scale(1), bgColor, borderColor, c);
      // Заполнение от центра влево или вправо
      int cx = w / 2;
      float fw = w;
      int fillW = (int) (Math.abs(value) / 200.0F * fw);
      c.setColor(fillColor);
      if (value > 0) {
         ImageManager.getImage(GameImages.pixel).drawScaled(c, x + cx, Ui.scale(1) + y, fillW - Ui.scale(1), h - Ui.scale(2));
      } else if (value < 0) {
         ImageManager.getImage(GameImages.pixel).drawScaled(c, cx + x - fillW, Ui.scale(1) + y, fillW - Ui.scale(1), h - Ui.scale(2));
      }
      // Бегунок
      c.setColor(Color.WHITE);
      int handleW = Ui.scale(10);
      int handleH = Ui.scale(16);
      int handleX = (int) ((value + 100) / 200.0F * fw) + x - handleW / 2;
      int handleY = y - (handleH - h) / 2;
      Color handleBg = Color.valueOf("e6dbd1ff");
      Ui.drawRoundRect(handleX, handleY, handleW, handleH, Ui.scale(1), handleBg, borderColor, c);
   }

   /**
    * Nuclear-spending slider: colour blends towards a warning tone as spending rises, and the
    * fixed markers at 10%, 25% and 50% line up with the status thresholds draw shows next to the
    * row.
    */
   public static void drawSpendingBar(com.badlogic.gdx.graphics.g2d.SpriteBatch c, int x, int y, int w, int barH, int val) {
      Color bgColor = Ui.barBackground;
      Color borderColor = Ui.outlineColor;
      Ui.drawRoundRect(x, y, w, barH, Ui.scale(1), bgColor, borderColor, c);
      float fw = w;
      int fillW = (int) (Math.max(0, Math.min(100, val)) / 100.0F * fw);
      Color goodColor = Color.valueOf("91c068ff");
      Color badColor = Color.valueOf("d4a017ff");
      c.setColor(new Color(goodColor).lerp(badColor, val / 100.0F));
      if (fillW > 0)
         ImageManager.getImage(GameImages.pixel).drawScaled(c, Ui.scale(1) + x, Ui.scale(1) + y, fillW - Ui.scale(2), barH - Ui.scale(2));

      // Белые маркеры на 10%, 25% и 50%
      int markW = Ui.scale(2);
      int markH = Ui.scale(4) + barH;
      int markY = y - Ui.scale(2);
      c.setColor(Color.valueOf("ffffff88"));
      int halfMark = markW / 2;
      ImageManager.getImage(GameImages.pixel).drawScaled(c, x + (int) (0.1F * fw) - halfMark, markY, markW, markH);
      ImageManager.getImage(GameImages.pixel).drawScaled(c, x + (int) (0.25F * fw) - halfMark, markY, markW, markH);
      ImageManager.getImage(GameImages.pixel).drawScaled(c, x + (int) (fw * 0.5F) - halfMark, markY, markW, markH);

      // Бегунок
      c.setColor(Color.WHITE);
      int handleW = Ui.scale(14);
      int handleH = Ui.scale(8) + barH;
      int halfHandle = handleW / 2;
      int handleY = y - (handleH - barH) / 2;
      int handleX = Math.max(x - halfHandle, Math.min(x + w - halfHandle, x + fillW - halfHandle));
      Color handleFill = Color.valueOf("e6dbd1ff");
      Ui.drawRoundRect(handleX, handleY, handleW, handleH, Ui.scale(1), handleFill, borderColor, c);
   }

   /**
    * Отправляет накопленные изменения ползунков внутренней политики и дани.
    */
   public final void sendPendingActions() {
      // Any policy drag sends a single InternalPoliticsAction with all eight current values, not
      // just the one that moved. The flags are cleared first so the next refreshButtons can sync
      // the sliders back from the player's targets.
      if (draggingTax || draggingConscription || draggingSocial || draggingScience
            || draggingMilitary || draggingNuclear || armyDragInfantry || armyDragArtillery) {
         draggingTax = false;
         draggingConscription = false;
         draggingSocial = false;
         draggingScience = false;
         draggingMilitary = false;
         draggingNuclear = false;
         armyDragInfantry = false;
         armyDragArtillery = false;
         CountryTemplate sc = selectedCountry;
         if (sc != null) {
            InternalPoliticsAction action = new InternalPoliticsAction(
                  0, sc.key,
                  taxation, conscription,
                  militarySpending, nuclearSpending,
                  socialSecurity, scienceFunding,
                  infantryPct, artilleryPct);
            // With no actionSender the action is executed directly against the local GameManager;
            // otherwise it goes through the sender.
            ActionSender sender = actionSender;
            if (sender != null) {
               sender.send(action);
            } else {
               action.execute(GameManager.getInstance());
            }
            SoundManager.getInstance().play(SoundManager.SoundType.UI_MODIFIER_APPLY);
         }
      }
      // Tribute drags are handled separately from policy drags and return early when neither
      // tribute slider was active; both percentages are sent together.
      if (!draggingGoldTribute && !draggingResTribute) {
         return;
      }
      draggingGoldTribute = false;
      draggingResTribute = false;
      CountryTemplate sc = selectedCountry;
      if (sc != null) {
         TributeAction action = new TributeAction(0, sc.key, goldTributePercent, resTributePercent);
         ActionSender sender = actionSender;
         if (sender != null) {
            sender.send(action);
         } else {
            action.execute(GameManager.getInstance());
         }
      }
   }

   public final int getIntelProgress() {
      return intelProgress;
   }

   // Стоимость финансирования страны с учётом влияния и скорости эпохи
   public final long getFinanceCost() {
      // Base cost is (strength × 50 + 1000) / 3 in long arithmetic, raised by (influence / 20 + 1)
      // when the player already has influence, then divided by the epoch speed multiplier.
      // Strength 100 gives 2000; influence 40 makes it 6000; a speed multiplier of 2 gives 3000.
      // Returns 999999 when no country is shown.
      if (selectedCountry != null) {
         Country vc = viewedCountry;
         if (vc != null) {
            long baseCost = (vc.calculateTotalStrength() * 50L + 1000L) / 3L;
            GameManager gm = GameManager.getInstance();
            if (gm != null) {
               Country player = gm.playerCountry;
               if (player != null) {
                  int inf = viewedCountry.getInfluence(player.getName());
                  if (inf > 0) {
                     baseCost = (long) ((inf / 20.0F + 1.0F) * baseCost);
                  }
               }
            }
            return (long) (baseCost / EpochState.getInstance().getSpeedMultiplier());
         }
      }
      return 999999L;
   }

   // Кликабельная область ползунков: { x, ширина }
   public final int[] getSliderBounds() {
      int[] bounds = new int[2];
      int pad = Ui.scale(32);
      bounds[0] = posX + pad;
      bounds[1] = width - pad * 2;
      return bounds;
   }

   /**
    * Reads the viewed country's AI relation toward the player, identified by playerCountryTag or,
    * failing that, the player country's name. Returns 0 when there is no viewed country or no
    * player identity.
    */
   public final int getAllianceRelation() {
      if (viewedCountry == null) return 0;
      GameManager gm = GameManager.getInstance();
      String myTag = gm.playerCountryTag;
      if (myTag == null && gm.playerCountry != null) myTag = gm.playerCountry.getName();
      if (myTag == null) return 0;
      return viewedCountry.getAiRelation(myTag);
   }

   // Область ползунка дани: { x, ширина }
   public final int[] getTributeSliderBounds(boolean gold) {
      int pad = Ui.scale(32);
      int ix = posX + pad;
      Widget puppet = puppetButton;
      int rowW = puppet != null ? puppet.width : width - pad * 2;
      Ui.font.getData().setScale(0.85F, 0.85F);
      String label = gold ? LanguageManager.formatString("dip_tribute_gold", Integer.valueOf(-100))
            : LanguageManager.formatString("dip_tribute_res", Integer.valueOf(-100));
      int[] bounds = new int[2];
      GlyphLayout layout = Ui.layout;
      layout.setText(Ui.font, label);
      int labelW = (int) layout.width;
      Ui.font.getData().setScale(1.0F, 1.0F);
      bounds[0] = Ui.scale(12) + (ix + labelW);
      bounds[1] = Math.max(Ui.scale(40), rowW - labelW - Ui.scale(20));
      return bounds;
   }

   // Запас выбранного для дарения ресурса у игрока
   public final long getGiftAmount() {
      GameManager gm = GameManager.getInstance();
      if (gm != null && gm.playerCountry != null) {
         int idx = selectedResourceIndex;
         String key = idx >= 0 && idx < resourceKeys.length ? resourceKeys[idx] : "gold";
         if ("gold".equals(key)) {
            return gm.playerCountry.getGold();
         }
         return gm.playerCountry.getResourceAmount(key);
      }
      return 0L;
   }

   // Область ползунка дарения: { x, ширина }
   public final int[] getGiftSliderBounds() {
      int[] bounds = new int[2];
      int px = posX;
      int pw = width;
      int pad = Ui.scale(32);
      Ui.font.getData().setScale(0.8F, 0.8F);
      String pctLabel = giftPercent + "%";
      GlyphLayout layout = Ui.layout;
      layout.setText(Ui.font, pctLabel);
      int pctTextW = (int) layout.width;
      int pctWidth = Ui.scale(8) + pctTextW;
      Ui.font.getData().setScale(1.0F, 1.0F);
      bounds[0] = Ui.scale(4) + (px + pad + pctWidth);
      bounds[1] = pw - pad * 2 - pctWidth - Ui.scale(8);
      return bounds;
   }

   /**
    * Maps a tutorial target id to the on-screen rectangle of the matching button, row or slider,
    * or returns null when the panel is hidden or the target is not currently shown. Slider blocks
    * on the management tab are found from taxationRowY in steps of 16 + 56 Ui.scale units: tax,
    * conscription, social, science, military.
    */
   public final Rectangle getHighlightRect(String targetId) {
      if (!visible) return null;

      // Both espionage ids point at the espionage button.
      switch (targetId) {
         case "dip_espionage_wait":
         case "dip_espionage": {
            if (espionageButton != null && espionageButton.visible) {
               return new Rectangle(espionageButton.posX, espionageButton.posY, espionageButton.width, espionageButton.height);
            }
            break;
         }
         case "dip_finance": {
            if (financeButton != null && financeButton.visible) {
               return new Rectangle(financeButton.posX, financeButton.posY, financeButton.width, financeButton.height);
            }
            break;
         }
         case "dip_exhaustion": {
            // Stat rows use the x and inner width recorded by draw and a height of the row height
            // plus 8.
            if (armyRowY > 0) {
               return new Rectangle(labelX, armyRowY, valueX, Ui.scale(8) + rowHeight);
            }
            break;
         }
         case "dip_tab_army": {
            Country vc = viewedCountry;
            // Tab and slider targets exist only when the viewed country is the player's own,
            // checked by comparing country names.
            if (vc != null && vc.getName().equals(GameManager.getInstance().playerCountry.getName()) && tabRowY > 0) {
               return new Rectangle(armyTabX, tabRowY, tabWidth, tabHeight);
            }
            break;
         }
         case "dip_army_composition": {
            Country vc = viewedCountry;
            if (vc != null && vc.getName().equals(GameManager.getInstance().playerCountry.getName())
                  && armyRowYValue > 0 && armyTab == 1) {
               int pad = Ui.scale(32);
               int ix = posX + pad;
               int iw = width - pad * 2;
               return new Rectangle(ix, armyRowYValue, iw, Ui.scale(56));
            }
            break;
         }
         case "dip_rev_risk": {
            if (revolutionRowY > 0) {
               return new Rectangle(labelX, revolutionRowY, valueX, Ui.scale(8) + rowHeight);
            }
            break;
         }
         case "dip_cons": {
            Country vc = viewedCountry;
            if (vc != null && vc.getName().equals(GameManager.getInstance().playerCountry.getName())) {
               int pad = Ui.scale(32);
               int ix = posX + pad;
               int iw = width - pad * 2;
               int bh = Ui.scale(56);
               // Вторая строка: шаг строки = отступ + высота блока
               float rowY = Ui.scale(16) + bh + taxationRowY;
               return new Rectangle(ix, rowY, iw, bh);
            }
            break;
         }
         case "dip_points": {
            if (pointsRowY > 0) {
               return new Rectangle(labelX, pointsRowY, valueX, Ui.scale(8) + rowHeight);
            }
            break;
         }
         case "dip_social": {
            Country vc = viewedCountry;
            if (vc != null && vc.getName().equals(GameManager.getInstance().playerCountry.getName()) && taxationRowY > 0) {
               int pad = Ui.scale(32);
               int ix = posX + pad;
               int iw = width - pad * 2;
               int bh = Ui.scale(56);
               float rowY = (Ui.scale(16) + bh) * 2 + taxationRowY;  // третья строка
               return new Rectangle(ix, rowY, iw, Ui.scale(56));
            }
            break;
         }
         case "dip_workers": {
            if (workersRowY > 0) {
               return new Rectangle(labelX, workersRowY, valueX, Ui.scale(8) + rowHeight);
            }
            break;
         }
         case "dip_science": {
            Country vc = viewedCountry;
            if (vc != null && vc.getName().equals(GameManager.getInstance().playerCountry.getName()) && taxationRowY > 0) {
               int pad = Ui.scale(32);
               int ix = posX + pad;
               int iw = width - pad * 2;
               int bh = Ui.scale(56);
               float rowY = (Ui.scale(16) + bh) * 3 + taxationRowY;  // четвёртая строка
               return new Rectangle(ix, rowY, iw, Ui.scale(56));
            }
            break;
         }
         case "dip_mil_spending": {
            Country vc = viewedCountry;
            if (vc != null && vc.getName().equals(GameManager.getInstance().playerCountry.getName())) {
               int pad = Ui.scale(32);
               int ix = posX + pad;
               int iw = width - pad * 2;
               int tab = armyTab;
               // Military spending is the fifth block on the management tab, but the first block
               // at militaryRowY on the army tab.
               if (tab == 0 && taxationRowY > 0) {
                  // Вкладка управления: пятая строка
                  int bh = Ui.scale(56);
                  float rowY = (Ui.scale(16) + bh) * 4 + taxationRowY;
                  return new Rectangle(ix, rowY, iw, Ui.scale(56));
               }
               if (tab == 1 && militaryRowY > 0) {
                  float rowY = militaryRowY;
                  return new Rectangle(ix, rowY, iw, Ui.scale(56));
               }
            }
            break;
         }
         case "dip_intel": {
            if (intelButton != null && intelButton.visible) {
               return new Rectangle(intelButton.posX, intelButton.posY, intelButton.width, intelButton.height);
            }
            break;
         }
         case "dip_tax": {
            Country vc = viewedCountry;
            if (vc != null && vc.getName().equals(GameManager.getInstance().playerCountry.getName())) {
               int pad = Ui.scale(32);
               int ix = posX + pad;
               int iw = width - pad * 2;
               int bh = Ui.scale(56);
               float rowY = taxationRowY;
               return new Rectangle(ix, rowY, iw, bh);
            }
            break;
         }
         case "dip_ultimatum": {
            if (ultimatumButton != null && ultimatumButton.visible) {
               return new Rectangle(ultimatumButton.posX, ultimatumButton.posY, ultimatumButton.width, ultimatumButton.height);
            }
            break;
         }
         case "dip_tab_management": {
            Country vc = viewedCountry;
            if (vc != null && vc.getName().equals(GameManager.getInstance().playerCountry.getName()) && tabRowY > 0) {
               return new Rectangle(managementTabX, tabRowY, tabWidth, tabHeight);
            }
            break;
         }
         case "dip_declare_war": {
            if (declareWarButton != null && declareWarButton.visible) {
               return new Rectangle(declareWarButton.posX, declareWarButton.posY, declareWarButton.width, declareWarButton.height);
            }
            break;
         }
         default:
            break;
      }

      return null;
   }

   /**
    * Оценка значения по данным разведки: чем ниже точность, тем сильнее
    * случайный разброс (детерминированный для страны и точности).
    */
   public final String formatIntelValue(long value, float accuracy) {
      if (accuracy >= 99.5F) {
         return Ui.formatNumber(value);
      }
      if (accuracy <= 0.0F) {
         return "?";
      }
      // Seeding with the country key hash plus the truncated accuracy makes the estimate the same
      // on every frame for a given country and accuracy, so the figure does not flicker while
      // drawn.
      Random random = new Random(selectedCountry.key.hashCode() + (int) accuracy);
      float spread = 1.0F - accuracy / 100.0F;
      // Noise lies in [-spread, spread); at accuracy 80 the spread is 0.2, so a true 1000 shows
      // somewhere from 800 up to just under 1200.
      float noise = random.nextFloat() * spread * 2.0F - spread;
      boolean negative = value < 0L;
      float absValue = Math.abs(value);
      long estimate = (long) (noise * absValue + absValue);
      // Below 25% accuracy the estimate is rounded down to a power of ten one order below its
      // size: step grows from 10 while the estimate exceeds step × 10, so 3456 gives step 1000 and
      // shows 3000.
      if (accuracy < 25.0F) {
         // При низкой точности округляем до порядка величины
         long step = 10L;
         while (estimate > step * 10L) {
            step = step * 10L;
         }
         if (step == 0L) {
            step = 1L;
         }
         long rounded = estimate / step * step;
         // The sign was removed for the noise calculation and is restored here, except when the
         // rounded value is 0.
         return "~ " + (negative && rounded > 0L ? "-" : "") + Ui.formatNumber(rounded);
      }
      return "~ " + (negative && estimate > 0L ? "-" : "") + Ui.formatNumber(estimate);
   }

   /**
    * Repeats draw's vertical arithmetic to find where the info rows end, then stacks the visible
    * buttons below with a block height plus gap each. Hidden buttons still get a posY but take no
    * space. Any row added to or removed from draw must be matched here, or buttons will overlap
    * the drawn rows.
    */
   public final void layoutPanel() {
      int margin = Ui.scale(32);
      int txtH = Ui.scale(44);
      int barH = Ui.scale(56);
      int gap = Ui.scale(16);
      int bottomPad = Ui.scale(32);
      CountryTemplate sc = selectedCountry;
      boolean isPlayerCountry = sc != null && playerCountryId != -1 && sc.id == playerCountryId;
      int headerBottom = txtH + margin;
      int rowH = Ui.scale(22);
      int rowAdvance = Ui.scale(8) + rowH;
      // The government-form row is painted first whenever a country is shown.
      int top = Ui.scale(16) + headerBottom + (sc != null && viewedCountry != null ? rowAdvance : 0);
      int infoBottom;
      // An active message replaces the info rows and takes a fixed 140 Ui.scale units.
      if (!(messageTimer > 0.0F)) {
         if (sc != null && viewedCountry != null && !isPlayerCountry) {
            // Строки сведений о чужой стране
            int y = top + rowAdvance * 4;
            if (viewedCountry.isPuppet()) y += rowAdvance;
            y += rowAdvance;
            y = Ui.scale(16) + rowH + y;
            infoBottom = y + Ui.scale(4);
         } else if (sc == null || viewedCountry == null || !isPlayerCountry) {
            infoBottom = Ui.scale(4) + top;
         } else {
            // Строки собственной страны, вкладки и содержимое вкладки
            int y = top + rowAdvance * 5;
            y = Ui.scale(16) + rowH + y;
            y = Ui.scale(12) + Ui.scale(36) + y;
            y = Ui.scale(16) + y;
            if (armyTab == 0) {
               y += (Ui.scale(16) + Ui.scale(56)) * 5;
            } else {
               y += (Ui.scale(16) + Ui.scale(56)) * 2;
               int legendH = Ui.scale(20) * 3;
               y = Ui.scale(8) + (Ui.scale(10) + legendH) + y;
            }
            infoBottom = y + Ui.scale(4);
         }
      } else {
         infoBottom = Ui.scale(140) + top;
      }
      int y = Ui.scale(16) + infoBottom;

      // posY values are absolute and already reduced by contentScroll, matching where scrolled
      // children sit.
      if (financeButton != null) {
         financeButton.posY = posY + y - (int) contentScroll;
         if (financeButton.visible) y += barH + gap;
      }
      if (allianceButton != null) {
         allianceButton.posY = posY + y - (int) contentScroll;
         if (allianceButton.visible) y += barH + gap;
      }

      // Строка ядерных расходов — только для страны игрока с реактором на вкладке управления
      GameManager gmG = GameManager.getInstance();
      Country playerG = gmG != null ? gmG.playerCountry : null;
      if (isPlayerCountry && playerG != null && playerG.nuclearReactorLevel > 0 && armyTab == 0) {
         nuclearRowY = posY + y - (int) contentScroll;
         y = Ui.scale(56) + gap + y;
      } else {
         nuclearRowY = 0;
      }

      // Puppet and control buttons share one row. When the player is this country's master, the
      // puppet button is hidden and 56 units are kept for the two 28-unit tribute rows that draw
      // paints at the puppet button's position.
      if (puppetButton != null) {
         Country vc = viewedCountry;
         boolean iamMaster = vc != null && vc.isPuppet()
               && viewedCountry.getPuppetMasterName() != null
               && viewedCountry.getPuppetMasterName().equals(GameManager.getInstance().playerCountry.getName());
         int rowY = puppetButton.posY = posY + y - (int) contentScroll;
         if (controlButton != null) controlButton.posY = rowY;
         if (puppetButton.visible) {
            y += barH + gap;
         } else if (iamMaster) {
            // Место под ползунки дани
            y = Ui.scale(56) + gap + y;
         }
      }
      // Espionage and intel share a row; an active operation adds 45 units above it for draw's
      // progress bar, which sits 22 units above the button.
      if (espionageButton != null) {
         // Место под полосу прогресса активной операции
         if ((espionageActive || intelActive) && espionageButton.visible) {
            y += Ui.scale(45);
         }
         int rowY = espionageButton.posY = posY + y - (int) contentScroll;
         if (intelButton != null) intelButton.posY = rowY;
         if (espionageButton.visible) y += barH + gap;
      }
      if (showIntelPanel && intelButton != null && intelButton.visible) {
         y += Ui.scale(244);
      }
      if (supportButton != null) {
         supportButton.posY = posY + y - (int) contentScroll;
         if (supportButton.visible) y += gap + barH;
      }
      // War and ultimatum buttons share the bottom row, pushed down by 132 units when the gift
      // panel is open under the support button, plus the bottom padding.
      int warY = (showGiftPanel && supportButton != null && supportButton.visible ? y + Ui.scale(132) : y) + bottomPad;
      if (declareWarButton != null) declareWarButton.posY = posY + warY - (int) contentScroll;
      if (ultimatumButton != null) ultimatumButton.posY = posY + warY - (int) contentScroll;

      contentBottom = (declareWarButton != null && declareWarButton.visible ? warY + barH : warY) + margin;
      // The visible height here matches getHeight's available space. If the content shrank below
      // the current scroll, scroll is clamped and every scrolled child is shifted back by the
      // excess. Buttons already placed above with the old scroll end up where the new scroll would
      // put them. The side buttons are skipped because they are pinned.
      int maxScroll = Math.max(0, contentBottom - (Ui.screenHeight - posY - Ui.scale(20)));
      float current = contentScroll;
      float maxScrollF = maxScroll;
      if (current > maxScrollF) {
         float delta = current - maxScrollF;
         contentScroll = maxScrollF;
         for (Widget ch : (ArrayList<Widget>) children) {
            if (ch != null && ch != scrollUpWidget && ch != scrollDownWidget && ch != sideWidgetA && ch != sideWidgetB) {
               ch.posY += (int) delta;
            }
         }
      }

      // Боковые кнопки слева от панели
      if (scrollUpWidget != null) {
         scrollUpWidget.posX = posX - scrollUpWidget.width;
         scrollUpWidget.posY = Ui.scale(80) + posY;
         scrollUpWidget.visible = isPlayerCountry;
      }
      if (scrollDownWidget != null) {
         scrollDownWidget.posX = posX - scrollDownWidget.width;
         int firstY = Ui.scale(80) + posY;
         int secondY = Ui.scale(56) + firstY;
         scrollDownWidget.posY = Ui.scale(16) + secondY;
         scrollDownWidget.visible = isPlayerCountry;
      }
      if (sideWidgetA != null) {
         sideWidgetA.posX = posX - sideWidgetA.width;
         int firstY = Ui.scale(80) + posY;
         sideWidgetA.posY = (Ui.scale(16) + Ui.scale(56)) * 2 + firstY;
         GameManager gmA = GameManager.getInstance();
         Country publicPlayer;
         boolean hasForms;
         // The first side button is shown only when FormableManager lists at least one formable
         // claimable by the player's tag.
         if (gmA != null && (publicPlayer = gmA.playerCountry) != null) {
            hasForms = !FormableManager.getInstance().findByClaimant(publicPlayer.getTag()).isEmpty();
         } else {
            hasForms = false;
         }
         sideWidgetA.visible = isPlayerCountry && hasForms;
      }
      if (sideWidgetB != null) {
         sideWidgetB.posX = posX - sideWidgetB.width;
         int firstY = Ui.scale(80) + posY;
         sideWidgetB.posY = (Ui.scale(16) + Ui.scale(56)) * 3 + firstY;
         sideWidgetB.visible = isPlayerCountry;
      }
   }

   public final void resetDiplomacyState() {
      espionageActive = false;
      intelActive = false;
      showIntelPanel = false;
      intelProgress = 0;
      lastCountryId = null;
   }

   public final void resetIntelProgress() {
      intelProgress = 0;
   }

   /**
    * Sets the visibility of the nine diplomatic buttons; the second side button is hidden in both
    * cases, and refreshButtons shows it again for the player's own country.
    */
   public final void setButtonsEnabled(boolean enabled) {
      if (financeButton != null) financeButton.visible = enabled;
      if (allianceButton != null) allianceButton.visible = enabled;
      if (puppetButton != null) puppetButton.visible = enabled;
      if (controlButton != null) controlButton.visible = enabled;
      if (declareWarButton != null) declareWarButton.visible = enabled;
      if (ultimatumButton != null) ultimatumButton.visible = enabled;
      if (espionageButton != null) espionageButton.visible = enabled;
      if (intelButton != null) intelButton.visible = enabled;
      if (supportButton != null) supportButton.visible = enabled;
      if (scrollDownWidget != null) scrollDownWidget.visible = false;
   }

   /**
    * Undoes the previous scroll by moving the children back down before zeroing it, so the new
    * country starts unscrolled with children in their base positions.
    */
   public final void setCountry(CountryTemplate c) {
      // Сброс прокрутки при смене страны
      float dy = contentScroll;
      contentScroll = 0.0F;
      scrollVelocity = 0.0F;
      if (dy != 0.0F) {
         moveChildren(0, (int) dy);
      }
      if (parentPanel != null)
         parentPanel.setVisible(false);
      this.selectedCountry = c;
      if (c != null) {
         viewedCountry = (Country) GameManager.getInstance().countries.get(c.key);
         String last = lastCountryId;
         // Espionage and intel state survives re-selecting the same country and is reset only when
         // switching to a different key or to nothing.
         if (last != null && !c.key.equals(last)) {
            resetDiplomacyState();
         }
      } else {
         viewedCountry = null;
         resetDiplomacyState();
      }
      refreshButtons();
      messageText = null;
      messageTimer = 0.0F;
   }

   /**
    * The message stays for 2 seconds, counted down by updateTimers.
    */
   public final void showMessage(String text, Color clr) {
      messageText = text;
      messageTimer = 2.0F;
      messageColor = clr;
   }

   /** The menu stack's per-frame step (updateTimers). */
   @Override
   public void update(float delta) {
      updateTimers(delta);
   }

   /**
    * Runs only while visible. Each call counts down the message, refreshes the buttons every 0.25
    * s, updates the children, then applies scroll inertia.
    */
   public final void updateTimers(float delta) {
      if (!visible) return;

      if (titleLabel != null)
         titleLabel.animate(delta);
      float timer = messageTimer;
      if (timer > 0.0F && (messageTimer = timer - delta) <= 0.0F) {
         messageText = null;
         messageTimer = 0.0F;
      }

      // Периодическое обновление состояния кнопок (каждые 0.25 с)
      if ((statusTimer += delta) >= 0.25F) {
         statusTimer = 0.0F;
         refreshButtons();
      }

      super.update(delta);
      // Инерция прокрутки
      if (!draggingSlider && Math.abs(scrollVelocity) > 0.5F) {
         float old = contentScroll;
         float velocity = scrollVelocity;
         contentScroll = velocity * delta * 60.0F + old;
         scrollVelocity = velocity * 0.92F;
         contentScroll = Math.max(0.0F, Math.min(scrollRange, contentScroll));
         float dd = contentScroll - old;
         if (dd != 0.0F) moveChildren(0, (int) -dd);
      }
   }

   /**
    * Rebuilds titles, visibility, labels and colours from current country data and then relays
    * out. With no selection it shows the generic title and all buttons; without a player country
    * it hides them all.
    */
   public final void refreshButtons() {
      if (selectedCountry == null || viewedCountry == null) {
         titleLabel.setText(LanguageManager.getString("dip_title"));
         setButtonsEnabled(true);
         return;
      }

      GameManager gm = GameManager.getInstance();
      Country player = gm.playerCountry;
      titleLabel.setText(selectedCountry.getDisplayName().toUpperCase());
      boolean isPlayerCountry = playerCountryId != -1 && selectedCountry.id == playerCountryId;

      if (player == null) {
         setButtonsEnabled(false);
         return;
      }

      Color linkOnColor = Color.WHITE;

      // For the player's own country the diplomatic buttons give way to slider sync. Each slider
      // is copied from the player's targets unless that slider is being dragged, so an in-progress
      // drag is not overwritten. Infantry is raised to at least 20.
      if (isPlayerCountry) {
         // Собственная страна: без дипломатических кнопок, синхронизация ползунков
         setButtonsEnabled(false);
         if (scrollDownWidget != null) scrollDownWidget.visible = true;
         if (!draggingTax) taxation = player.targetTaxation;
         if (!draggingConscription) conscription = player.targetConscription;
         if (!draggingSocial) socialSecurity = player.targetSocialSecurity;
         if (!draggingScience) scienceFunding = player.targetScienceFunding;
         if (!draggingMilitary) militarySpending = player.targetMilitarySpending;
         if (!draggingNuclear) nuclearSpending = player.targetNuclearSpending;
         if (!armyDragInfantry && !armyDragArtillery) {
            infantryPct = Math.max(20, player.targetInfantryPct);
            artilleryPct = player.targetArtilleryPct;
         }

         // An allied player still gets the alliance button, relabelled as a link to manage the
         // alliance.
         if (player.isAlly()) {
            allianceButton.visible = true;
            allianceButton.label = LanguageManager.getString("alliance_manage_title");
            allianceButton.fillColor = allianceColor;
            allianceButton.textColor = linkOnColor;
         }

         layoutPanel();
         return;
      }

      setButtonsEnabled(true);

      // --- Финансирование ---
      long economyCost = getFinanceCost();
      boolean atWarFin = gm.world.isAtWar(playerCountryId, selectedCountry.id);
      if (messageText == null) {
         messageText = null;
         messageTimer = 0.0F;
      }
      // Maximum army figure for the finance label: 4 − strength / 50, at least 1; strength 0 gives
      // 4, 100 gives 2, 150 or more gives 1.
      int maxArmy = Math.max(1, 4 - viewedCountry.calculateTotalStrength() / 50);

      Color linkColor = DiplomacyPanel.dimTextColor;
      Color disabledBg = DiplomacyPanel.mutedColor;

      // Finance has three states in priority order: at war (greyed), affordable with the player's
      // gold (gold fill), or greyed showing the cost needed.
      if (atWarFin) {
         financeButton.label = LanguageManager.getString("dip_finance") + " (" + LanguageManager.getString("dip_war_status") + ")";
         financeButton.fillColor = disabledBg;
         financeButton.textColor = linkColor;
      } else if (player.getGold() >= economyCost) {
         financeButton.label = LanguageManager.formatString("dip_finance_infl", Ui.formatNumber(economyCost), maxArmy);
         financeButton.fillColor = goldColor;
         financeButton.textColor = accentColor;
      } else {
         financeButton.label = LanguageManager.formatString("dip_finance_need", Ui.formatNumber(economyCost));
         financeButton.fillColor = disabledBg;
         financeButton.textColor = linkColor;
      }

      // --- Альянс ---
      float sm = EpochState.getInstance().getSpeedMultiplier();
      ConcurrentHashMap<String, Country> allCountries = gm.countries;
      if (atWarFin) {
         allianceButton.label = LanguageManager.getString("dip_alliance") + " (" + LanguageManager.getString("dip_war_status") + ")";
         allianceButton.fillColor = disabledBg;
         allianceButton.textColor = linkColor;
      } else if (viewedCountry.isAlly()) {
         if (player.isInSameAlliance(selectedCountry.key, allCountries)) {
            allianceButton.label = LanguageManager.getString("alliance_manage_title");
            allianceButton.fillColor = allianceColor;
            allianceButton.textColor = linkOnColor;
         } else {
            allianceButton.label = LanguageManager.getString("dip_already_allied");
            allianceButton.fillColor = disabledBg;
            allianceButton.textColor = linkColor;
         }
      } else {
         // Alliance needs relation of at least 70 divided by the epoch speed multiplier; at
         // multiplier 2 that is 35, shown truncated in the "need" label.
         float rel = getAllianceRelation();
         float need = 70.0F / sm;
         if (rel >= need) {
            allianceButton.label = LanguageManager.getString("dip_alliance");
            allianceButton.fillColor = allianceColor;
            allianceButton.textColor = linkOnColor;
         } else {
            allianceButton.label = LanguageManager.formatString("dip_alliance_need", (int) need);
            allianceButton.fillColor = disabledBg;
            allianceButton.textColor = linkColor;
         }
      }

      // --- Марионетка ---
      // Если страна уже наша марионетка — вместо кнопки показываются ползунки дани
      if (viewedCountry.isPuppet() && viewedCountry.getPuppetMasterName() != null
            && viewedCountry.getPuppetMasterName().equals(player.getName())) {
         puppetButton.visible = false;
         if (!draggingGoldTribute)
            goldTributePercent = viewedCountry.getGoldTributePercent();
         if (!draggingResTribute)
            resTributePercent = viewedCountry.getResourceTributePercent();
      } else {
         puppetButton.visible = true;
         // A puppet demand is offered with influence of 100 or more, or with a bloc more than
         // twice as strong as the target's bloc combined with relation of at least 90 divided by
         // the speed multiplier.
         boolean xFil = getAllianceStrength(player, allCountries) > getAllianceStrength(viewedCountry, allCountries) * 2;
         boolean xAll = getAllianceRelation() >= 90.0F / sm;
         int curInf = viewedCountry.getInfluence(player.getName());
         boolean xInf = curInf >= 100;

         if (atWarFin) {
            puppetButton.label = LanguageManager.getString("dip_puppet") + " (" + LanguageManager.getString("dip_war_status") + ")";
            puppetButton.fillColor = disabledBg;
            puppetButton.textColor = linkColor;
         } else if (viewedCountry.isPuppet()) {
            puppetButton.label = LanguageManager.getString("dip_already_puppet");
            puppetButton.fillColor = disabledBg;
            puppetButton.textColor = linkColor;
         } else if (!xInf && !(xFil && xAll)) {
            puppetButton.label = LanguageManager.formatString("dip_puppet_infl", curInf);
            puppetButton.fillColor = disabledBg;
            puppetButton.textColor = linkColor;
         } else {
            puppetButton.label = LanguageManager.getString("dip_puppet");
            puppetButton.fillColor = puppetButtonColor;
            puppetButton.textColor = linkOnColor;
         }
      }

      // --- Контроль ---
      if (controlButton != null) {
         // The control button keeps its label and only changes colour: active at influence 30 or
         // more when not at war.
         int curInf = viewedCountry.getInfluence(player.getName());
         boolean canControl = !atWarFin && curInf >= 30;
         if (atWarFin) {
            controlButton.fillColor = disabledBg;
            controlButton.textColor = linkColor;
         } else if (canControl) {
            controlButton.fillColor = Ui.actionColor;
            controlButton.textColor = linkOnColor;
         } else {
            controlButton.fillColor = disabledBg;
            controlButton.textColor = linkColor;
         }
      }

      // --- Шпионаж ---
      Color espCol = DiplomacyPanel.espionageColor;
      if (espionageActive) {
         espionageButton.label = LanguageManager.getString("dip_espionage_active");
         espionageButton.fillColor = Ui.actionColor;
         espionageButton.textColor = linkOnColor;
         espionageButton.grayscale = true;
      } else {
         // Стоимость = сила / 100 + 5
         long espCost = Math.max(0, viewedCountry.calculateTotalStrength()) / 100 + 5;
         espionageButton.label = LanguageManager.formatString("dip_espionage_cost", espCost);
         if (player.getDiplomacyPoints() >= espCost) {
            espionageButton.fillColor = espCol;
            espionageButton.textColor = linkOnColor;
            espionageButton.tooltip = null;
         } else {
            espionageButton.fillColor = disabledBg;
            espionageButton.textColor = linkColor;
            espionageButton.tooltip = LanguageManager.getString("dip_need_more_points_hint");
         }
         espionageButton.grayscale = false;
      }

      // --- Разведка (стоимость = 80% стоимости шпионажа) ---
      long intelCost = (long) ((Math.max(0, viewedCountry.calculateTotalStrength()) / 100 + 5) * 0.8F);
      if (intelActive) {
         intelButton.fillColor = Ui.actionColor;
         intelButton.textColor = linkOnColor;
         intelButton.grayscale = true;
         intelButton.tooltip = LanguageManager.getString("dip_intel_active_tt");
      } else {
         if (player.getDiplomacyPoints() >= intelCost) {
            intelButton.fillColor = espCol;
            intelButton.textColor = linkOnColor;
            intelButton.tooltip = LanguageManager.getString("dip_intel_tt") + " (" + intelCost + " DP)";
         } else {
            intelButton.fillColor = disabledBg;
            intelButton.textColor = linkColor;
            intelButton.tooltip = LanguageManager.getString("dip_intel_tt") + " (" + intelCost + " DP)\n" + LanguageManager.getString("dip_need_more_points_hint");
         }
         intelButton.grayscale = false;
      }

      // --- Поддержка (недоступна во время войны) ---
      if (atWarFin) {
         supportButton.label = LanguageManager.getString("dip_support") + " (" + LanguageManager.getString("dip_war_status") + ")";
         supportButton.fillColor = disabledBg;
         supportButton.textColor = linkColor;
      } else {
         supportButton.label = LanguageManager.getString("dip_support");
         supportButton.fillColor = supportColor;
         supportButton.textColor = linkOnColor;
      }

      // --- Объявить войну + Ультиматум ---
      boolean isTruce = gm.world.isInTruce(playerCountryId, selectedCountry.id);
      if (atWarFin) {
         declareWarButton.label = LanguageManager.getString("dip_declare_war") + " (" + LanguageManager.getString("dip_war_status") + ")";
         declareWarButton.fillColor = disabledBg;
         declareWarButton.textColor = linkColor;
         ultimatumButton.fillColor = disabledBg;
         ultimatumButton.textColor = linkColor;
      } else if (isTruce) {
         declareWarButton.label = LanguageManager.getString("dip_declare_war") + " (Truce)";
         declareWarButton.fillColor = disabledBg;
         declareWarButton.textColor = linkColor;
         ultimatumButton.fillColor = disabledBg;
         ultimatumButton.textColor = linkColor;
      } else {
         boolean canWarByCb = player.hasCasusBelli();
         int curPts = (int) player.getDiplomacyPoints();
         long cost = Math.round(player.getDiplomacyCostMultiplier() * 100.0F);
         long costU = Math.round(player.getDiplomacyCostMultiplier() * 75.0F);
         String needMsg = "\n" + LanguageManager.getString("dip_need_more_points_hint");

         if (canWarByCb) {
            declareWarButton.label = LanguageManager.getString("dip_declare_war") + " (" + LanguageManager.getString("dip_cb") + ")";
            declareWarButton.fillColor = Ui.actionColor;
            declareWarButton.textColor = linkOnColor;
            declareWarButton.tooltip = LanguageManager.getString("tt_dip_war");
         } else {
            declareWarButton.label = LanguageManager.getString("dip_declare_war") + " (" + cost + " DP)";
            if (curPts >= cost) {
               declareWarButton.fillColor = Ui.actionColor;
               declareWarButton.textColor = linkOnColor;
               declareWarButton.tooltip = LanguageManager.getString("tt_dip_war");
            } else {
               declareWarButton.fillColor = disabledBg;
               declareWarButton.textColor = linkColor;
               declareWarButton.tooltip = LanguageManager.getString("tt_dip_war") + needMsg;
            }
         }

         // Only the ultimatum's colours and tooltip change here; its label stays whatever it was
         // given when the panel was built.
         if (curPts >= costU) {
            ultimatumButton.fillColor = Ui.actionColor;
            ultimatumButton.textColor = linkOnColor;
            ultimatumButton.tooltip = LanguageManager.getString("dip_btn_ultimatum_tt") + " (" + costU + " DP)";
         } else {
            ultimatumButton.fillColor = disabledBg;
            ultimatumButton.textColor = linkColor;
            ultimatumButton.tooltip = LanguageManager.getString("dip_btn_ultimatum_tt") + " (" + costU + " DP)" + needMsg;
         }
      }

      layoutPanel();
   }

   /**
    * Maps an absolute x on the bar to 0..100, snaps it to a multiple of 5 and clamps it to the
    * government form's military limits, or 15..100 without a form. With the bar at 100, width 400
    * and a click at 250: 37, then 7.4 rounds to 7, giving 35.
    */
   public final void setMilitarySpendingFromX(int x, int startX, int w) {
      int value = Math.round(Math.max(0, Math.min(100, (int) ((float) (x - startX) / w * 100.0F))) / 5.0F) * 5;
      GameManager gm = GameManager.getInstance();
      Country player = gm != null ? gm.playerCountry : null;
      GovernmentForm form;
      int minSpending;
      int maxSpending;
      if (player != null && (form = player.currentForm) != null) {
         minSpending = (int) form.minMilitarySpending;
         maxSpending = (int) form.maxMilitarySpending;
      } else {
         maxSpending = 100;
         minSpending = 15;
      }
      militarySpending = Math.max(minSpending, Math.min(maxSpending, value));
      TutorialManager.getInstance().onUiEvent(TutorialStep.StepType.CLICK_UI, "dip_mil_spending");
   }

   /**
    * Same absolute x-to-percent mapping snapped to 5, without form limits; it also reports the
    * matching tutorial event.
    */
   public final void setTaxOrConscriptionFromX(int x, int startX, int w, boolean tax) {
      int value = Math.round(Math.max(0, Math.min(100, (int) ((float) (x - startX) / w * 100.0F))) / 5.0F) * 5;
      TutorialStep.StepType type = TutorialStep.StepType.CLICK_UI;
      if (tax) {
         taxation = value;
         TutorialManager.getInstance().onUiEvent(type, "dip_tax");
      } else {
         conscription = value;
         TutorialManager.getInstance().onUiEvent(type, "dip_cons");
      }
   }

   public final void setTributeFromX(int x, int startX, int w, boolean gold) {
      // Tribute spans 200 points across the bar: (x − start) / w × 200 − 100, clamped and snapped
      // to 5. With w 200 and the click 150 past the start: 150 − 100 = 50.
      int value = Math.round(Math.max(-100, Math.min(100, (int) ((float) (x - startX) / w * 200.0F) - 100)) / 5.0F) * 5;
      if (gold) {
         goldTributePercent = value;
      } else {
         resTributePercent = value;
      }
   }

   @Override
   public final boolean isInside(int x, int y) {
      if (!visible) {
         return false;
      }
      if (draggingScroll) {
         // The panel stays fully on screen horizontally, and its top stays low enough to keep the
         // 44-unit header visible.
         int newX = Math.max(0, Math.min(x - dragOffsetX, Ui.screenWidth - width));
         int newY = Math.max(0, Math.min(y - dragOffsetY, Ui.screenHeight - Ui.scale(44)));
         setPosX(newX);
         setPosY(newY);
         return true;
      }
      boolean goldTribute = draggingGoldTribute;
      int maxSpending = 100;
      if (!goldTribute && !draggingResTribute) {
         SoundManager.SoundType sliderSound = SoundManager.SoundType.UI_SLIDER;
         if (draggingNuclear) {
            int w = getSliderBounds()[1];
            // Relative drag: a move of 80 pixels on a 400-wide bar adds 20 percent to the value
            // captured at the press, so 30 becomes 50.
            float delta = (x - dragStartX) * 100.0F / w;
            nuclearSpending = Math.round(Math.max(0, Math.min(100, Math.round(dragStartValue + delta))) / 5.0F) * 5;
            long now = System.currentTimeMillis();
            if (now - lastSliderTime >= 100L) {
               SoundManager.getInstance().play(sliderSound);
               lastSliderTime = now;
            }
            return true;
         }
         Country player = null;
         if (!draggingTax && !draggingConscription && !draggingSocial && !draggingScience && !draggingMilitary) {
            if (!armyDragInfantry && !armyDragArtillery) {
               if (draggingGift) {
                  int w = getGiftSliderBounds()[1];
                  float delta = (x - dragStartX) * 100.0F / w;
                  giftPercent = Math.round(Math.max(0, Math.min(100, Math.round(dragStartValue + delta))) / 5.0F) * 5;
                  return true;
               }
               if (draggingSlider) {
                  int lastY = scrollDragLastY;
                  if (lastY != -1) {
                     // Прокрутка содержимого перетаскиванием
                     float dy = lastY - y;
                     float old = contentScroll;
                     contentScroll = old + dy;
                     contentScroll = Math.max(0.0F, Math.min(scrollRange, contentScroll));
                     float moved = contentScroll - old;
                     if (moved != 0.0F) {
                        moveChildren(0, (int) -moved);
                     }
                     scrollVelocity = dy;
                     scrollDragLastY = y;
                     return true;
                  }
               }
               return false;
            }
            // Ползунок состава армии
            GameManager gm = GameManager.getInstance();
            if (gm != null) {
               player = gm.playerCountry;
            }
            if (player != null) {
               boolean hasArtillery = player.artilleryFactoryLevel > 0 || player.hasTechForUpgrade("artilleryfactory");
               boolean hasTanks = player.tankFactoryLevel > 0 || player.hasTechForUpgrade("tankfactory");
               int[] bounds = getSliderBounds();
               // Army composition uses the absolute pointer position, snapped to 5, rather than a
               // relative drag.
               int pct = Math.max(0, Math.min(100, Math.round((float) (x - bounds[0]) / bounds[1] * 100.0F / 5.0F) * 5));
               // With only tanks, infantry takes 20..100 and tanks get the rest when drawn. With
               // only artillery, artillery is set to 100 − infantry.
               if (!hasArtillery && hasTanks) {
                  infantryPct = Math.max(20, Math.min(100, pct));
                  artilleryPct = 0;
               } else if (hasArtillery && !hasTanks) {
                  artilleryPct = 100 - (infantryPct = Math.max(20, Math.min(100, pct)));
               } else if (hasArtillery && hasTanks) {
                  // With both types, moving the infantry edge keeps the tank share fixed: limit =
                  // 100 − tanks, infantry is clamped to 20..limit, and artillery fills the gap.
                  // From 50/30/20, dragging to 70 gives 70/10/20.
                  if (armyDragInfantry) {
                     int clamped = Math.max(20, pct);
                     int limit = 100 - Math.max(0, 100 - infantryPct - artilleryPct);
                     artilleryPct = limit - (infantryPct = Math.min(limit, clamped));
                  } else {
                     // Moving the artillery edge keeps infantry fixed and lets tanks absorb the
                     // change: from infantry 50, a pointer at 90 gives artillery 40 and tanks 10.
                     artilleryPct = Math.max(infantryPct, Math.min(100, pct)) - infantryPct;
                  }
               }
               TutorialManager.getInstance().onUiEvent(TutorialStep.StepType.CLICK_UI, "dip_army_composition");
            }
            return true;
         }
         int w = getSliderBounds()[1];
         float delta = (x - dragStartX) * 100.0F / w;
         int value = Math.round(Math.max(0, Math.min(100, Math.round(dragStartValue + delta))) / 5.0F) * 5;
         // Military spending is clamped to the government form's limits, defaulting to 15..100
         // when there is no form.
         if (draggingMilitary) {
            GameManager gm = GameManager.getInstance();
            if (gm != null) {
               player = gm.playerCountry;
            }
            GovernmentForm form;
            int minSpending;
            if (player != null && (form = player.currentForm) != null) {
               minSpending = (int) form.minMilitarySpending;
               maxSpending = (int) form.maxMilitarySpending;
            } else {
               minSpending = 15;
            }
            militarySpending = Math.max(minSpending, Math.min(maxSpending, value));
         } else if (draggingTax) {
            taxation = value;
         } else if (draggingConscription) {
            conscription = value;
         } else if (draggingSocial) {
            socialSecurity = value;
         } else if (draggingScience) {
            scienceFunding = value;
         }
         long now = System.currentTimeMillis();
         if (now - lastSliderTime >= 100L) {
            SoundManager.getInstance().play(sliderSound);
            lastSliderTime = now;
         }
         return true;
      }
      // Tribute drags use 200 percent per bar width because the range runs from -100 to 100.
      int w = getTributeSliderBounds(goldTribute)[1];
      float delta = (x - dragStartX) * 200.0F / w;
      int value = Math.round(Math.max(-100, Math.min(100, Math.round(dragStartValue + delta))) / 5.0F) * 5;
      if (draggingGoldTribute) {
         goldTributePercent = value;
      } else {
         resTributePercent = value;
      }
      return true;
   }

   @Override
   public final boolean touchDown2(int x, int y) {
      if (!visible) {
         return false;
      }
      int px = posX;
      int py = posY;
      int pw = width;
      int margin = Ui.scale(32);
      int headerH = Ui.scale(44) + margin;
      // Заголовок: кнопка сворачивания или перетаскивание панели
      if (x >= px) {
         int right = px + pw;
         if (x <= right && y >= py && y <= py + headerH) {
            int btn = Ui.scale(28);
            int btnX = right - btn - Ui.scale(8);
            int btnY = Ui.scale(8) + py;
            if (x >= btnX && x <= btnX + btn && y >= btnY && y <= btnY + btn) {
               return true;
            }
            draggingScroll = true;
            dragOffsetX = x - posX;
            dragOffsetY = y - posY;
            return true;
         }
      }
      if (viewedCountry != null) {
         GameManager gm = GameManager.getInstance();
         int pad = Ui.scale(32);
         int ix = posX + pad;
         int iw = width - pad * 2;
         int tributeRowH = Ui.scale(28);
         // Own-country hit testing uses the row positions recorded by the last draw, so it
         // reflects what is on screen.
         if (viewedCountry.getName().equals(gm.playerCountry.getName())) {
            int barH = Ui.scale(56);
            int rowStep = Ui.scale(16) + barH;
            if (armyTab == 0) {
               int taxY = taxationRowY;
               int consY = taxY + rowStep;
               int socialY = consY + rowStep;
               int scienceY = socialY + rowStep;
               int milY = rowStep + scienceY;
               if (x >= ix && x <= ix + iw && y >= taxY && y < Ui.scale(56) + taxY) {
                  draggingTax = true;
                  int[] bounds = getSliderBounds();
                  setTaxOrConscriptionFromX(x, bounds[0], bounds[1], true);
                  dragStartX = x;
                  dragStartValue = taxation;
                  return true;
               }
               if (x >= ix && x <= ix + iw && y >= consY && y < Ui.scale(56) + consY) {
                  draggingConscription = true;
                  int[] bounds = getSliderBounds();
                  setTaxOrConscriptionFromX(x, bounds[0], bounds[1], false);
                  dragStartX = x;
                  dragStartValue = conscription;
                  return true;
               }
               TutorialStep.StepType type = TutorialStep.StepType.CLICK_UI;
               if (x >= ix && x <= ix + iw && y >= socialY && y < Ui.scale(56) + socialY) {
                  draggingSocial = true;
                  int[] bounds = getSliderBounds();
                  socialSecurity = Math.round(Math.max(0, Math.min(100, (int) ((float) (x - bounds[0]) / bounds[1] * 100.0F))) / 5.0F) * 5;
                  TutorialManager.getInstance().onUiEvent(type, "dip_social");
                  dragStartX = x;
                  dragStartValue = socialSecurity;
                  return true;
               }
               if (x >= ix && x <= ix + iw && y >= scienceY && y < Ui.scale(56) + scienceY) {
                  draggingScience = true;
                  int[] bounds = getSliderBounds();
                  scienceFunding = Math.round(Math.max(0, Math.min(100, (int) ((float) (x - bounds[0]) / bounds[1] * 100.0F))) / 5.0F) * 5;
                  TutorialManager.getInstance().onUiEvent(type, "dip_science");
                  dragStartX = x;
                  dragStartValue = scienceFunding;
                  return true;
               }
               if (x >= ix && x <= ix + iw && y >= milY && y < Ui.scale(56) + milY) {
                  draggingMilitary = true;
                  int[] bounds = getSliderBounds();
                  setMilitarySpendingFromX(x, bounds[0], bounds[1]);
                  dragStartX = x;
                  dragStartValue = militarySpending;
                  return true;
               }
               int nucY = nuclearRowY;
               // The nuclear row is hit-testable only when layoutPanel placed it and the player
               // still has a reactor.
               if (nucY > 0 && gm.playerCountry.nuclearReactorLevel > 0 && x >= ix && x <= ix + iw && y >= nucY
                     && y < Ui.scale(56) + nucY) {
                  draggingNuclear = true;
                  int[] bounds = getSliderBounds();
                  int value = nuclearSpending = Math.round(Math.max(0, Math.min(100, (int) ((float) (x - bounds[0]) / bounds[1] * 100.0F))) / 5.0F) * 5;
                  dragStartX = x;
                  dragStartValue = value;
                  return true;
               }
            } else {
               int milY = militaryRowY;
               if (milY > 0 && x >= ix && x <= ix + iw && y >= milY && y < Ui.scale(56) + milY) {
                  draggingMilitary = true;
                  int[] bounds = getSliderBounds();
                  setMilitarySpendingFromX(x, bounds[0], bounds[1]);
                  dragStartX = x;
                  dragStartValue = militarySpending;
                  return true;
               }
               int armyY = armyRowYValue;
               // Picks which composition edge to drag. The infantry edge is at infantry% of the
               // bar and the artillery edge at (infantry + artillery)%. With one unit type only
               // the infantry edge exists. With both, an edge within 14 units wins. If both edges
               // are that close, the side of the infantry edge decides. Otherwise the segment
               // pressed decides.
               if (armyY > 0 && x >= ix && x <= ix + iw && y >= armyY && y < Ui.scale(56) + armyY) {
                  Country player = gm.playerCountry;
                  if (player != null) {
                     boolean hasArtillery = player.artilleryFactoryLevel > 0 || player.hasTechForUpgrade("artilleryfactory");
                     boolean hasTanks = player.tankFactoryLevel > 0 || player.hasTechForUpgrade("tankfactory");
                     if (hasArtillery || hasTanks) {
                        // Выбор ближайшей границы состава для перетаскивания
                        int[] bounds = getSliderBounds();
                        int bx = bounds[0];
                        int bw = bounds[1];
                        int inf = infantryPct;
                        int infEdge = (int) (bw * inf / 100.0F) + bx;
                        int artEdge = bx + (int) ((inf + artilleryPct) * bw / 100.0F);
                        int grab = Ui.scale(14);
                        if (!hasArtillery && hasTanks) {
                           armyDragInfantry = true;
                        } else if (hasArtillery && !hasTanks) {
                           armyDragInfantry = true;
                        } else {
                           int dInf = x - infEdge;
                           if (Math.abs(dInf) <= grab && Math.abs(x - artEdge) <= grab) {
                              boolean left = x < infEdge;
                              armyDragInfantry = left;
                              armyDragArtillery = !left;
                           } else if (Math.abs(dInf) <= grab) {
                              armyDragInfantry = true;
                           } else if (Math.abs(x - artEdge) <= grab) {
                              armyDragArtillery = true;
                           } else if (x <= infEdge) {
                              armyDragInfantry = true;
                           } else if (x <= artEdge) {
                              armyDragArtillery = true;
                           } else {
                              armyDragArtillery = true;
                           }
                        }
                     }
                  }
                  // The press is consumed inside the composition row even when no unit type can be
                  // adjusted.
                  return true;
               }
            }
         } else if (viewedCountry.getPuppetMasterName() != null && viewedCountry.getPuppetMasterName().equals(gm.playerCountry.getName())) {
            // Ползунки дани нашей марионетки
            Widget puppet = puppetButton;
            int rowY = puppet.posY;
            int rowW = puppet.width;
            if (x >= ix && x <= ix + rowW && y >= rowY && y < rowY + tributeRowH) {
               draggingGoldTribute = true;
               int[] bounds = getTributeSliderBounds(true);
               setTributeFromX(x, bounds[0], bounds[1], true);
               dragStartX = x;
               dragStartValue = goldTributePercent;
               return true;
            }
            if (x >= ix && x <= ix + rowW && y >= rowY + tributeRowH && y < tributeRowH * 2 + rowY) {
               draggingResTribute = true;
               int[] bounds = getTributeSliderBounds(false);
               setTributeFromX(x, bounds[0], bounds[1], false);
               dragStartX = x;
               dragStartValue = resTributePercent;
               return true;
            }
         }
      }
      // The gift slider's hit area is widened by 8 units on every side; its y is derived from the
      // support button the same way drawGiftPanel places it.
      if (showGiftPanel) {
         Widget support = supportButton;
         if (support != null) {
            int bottom = support.posY + support.height;
            int arrowsY = Ui.scale(12) + bottom;
            int labelY = Ui.scale(36) + arrowsY;
            int sliderY = Ui.scale(12) + labelY;
            int sliderH = Ui.scale(16);
            int slop = Ui.scale(8);
            int[] bounds = getGiftSliderBounds();
            int sx = bounds[0];
            int sw = bounds[1];
            if (x >= sx - slop && x <= sx + sw + slop && y >= sliderY - slop && y <= sliderY + sliderH + slop) {
               draggingGift = true;
               int value = giftPercent = Math.round(Math.max(0, Math.min(100, (int) ((float) (x - sx) / sw * 100.0F))) / 5.0F) * 5;
               dragStartX = x;
               dragStartValue = value;
               return true;
            }
         }
      }
      if (showGiftPanel && supportButton != null) {
         int pad = Ui.scale(32);
         int ix = posX + pad;
         int iw = width - pad * 2;
         Widget support = supportButton;
         int arrowsY = Ui.scale(12) + (support.posY + support.height);
         int arrowW = Ui.scale(36);
         int arrowH = Ui.scale(36);
         SoundManager.SoundType click = SoundManager.SoundType.BUTTON_CLICK;
         // Предыдущий ресурс
         if (x >= ix && x <= ix + arrowW && y >= arrowsY && y <= arrowsY + arrowH) {
            // Resource selection wraps around in both directions over all 16 entries.
            if (--selectedResourceIndex < 0) {
               selectedResourceIndex = resourceKeys.length - 1;
            }
            SoundManager.getInstance().play(click);
            return true;
         }
         // Следующий ресурс
         int right = iw + ix;
         int nextX = right - arrowW;
         if (x >= nextX && x <= nextX + arrowW && y >= arrowsY && y <= arrowsY + arrowH) {
            if (++selectedResourceIndex >= resourceKeys.length) {
               selectedResourceIndex = 0;
            }
            SoundManager.getInstance().play(click);
            return true;
         }
         // Кнопка отправки подарка
         int sendY = Ui.scale(16) + (Ui.scale(16) + (Ui.scale(12) + (arrowsY + arrowH)));
         int sendH = Ui.scale(44);
         if (x >= ix && x <= right && y >= sendY && y <= sendY + sendH) {
            if (selectedCountry != null && viewedCountry != null) {
               boolean atWar = GameManager.getInstance().world.isAtWar(playerCountryId, selectedCountry.id);
               SoundManager.SoundType denied = SoundManager.SoundType.DENIED;
               if (atWar) {
                  showMessage(LanguageManager.getString("dip_war_status"), Color.RED);
                  SoundManager.getInstance().play(denied);
               } else {
                  // The amount is only for the check and the message: it is the truncated
                  // percentage of the current stock, so 5% of 10 gives 0 and shows "nothing to
                  // send". The action itself carries the percentage.
                  double available = getGiftAmount();
                  int pct = giftPercent;
                  long amount = (long) (pct / 100.0 * available);
                  if (amount > 0L && pct > 0) {
                     int idx = selectedResourceIndex;
                     SendGiftAction action = new SendGiftAction(0, selectedCountry.key,
                           idx >= 0 && idx < resourceKeys.length ? resourceKeys[idx] : "gold", pct);
                     ActionSender sender = actionSender;
                     if (sender != null) {
                        sender.send(action);
                     } else {
                        action.execute(GameManager.getInstance());
                     }
                     int soundIdx = selectedResourceIndex;
                     if ("gold".equals(soundIdx >= 0 && soundIdx < resourceKeys.length ? resourceKeys[soundIdx] : "gold")) {
                        SoundManager.getInstance().play(SoundManager.SoundType.COINS);
                     } else {
                        SoundManager.getInstance().play(SoundManager.SoundType.PURCHASE);
                     }
                     String amountText = Ui.formatNumber(amount);
                     int labelIdx = selectedResourceIndex;
                     String resName;
                     if (labelIdx >= 0 && labelIdx < resourceLabelKeys.length) {
                        resName = LanguageManager.getString(resourceLabelKeys[labelIdx]);
                     } else {
                        resName = "?";
                     }
                     showMessage(LanguageManager.formatString("dip_msg_gift_sent", amountText, resName), Color.GREEN);
                     // Buttons are refreshed right away because the gift changed the player's gold
                     // or resources.
                     refreshButtons();
                  } else {
                     showMessage(LanguageManager.getString("dip_msg_nothing_to_send"), Color.RED);
                     SoundManager.getInstance().play(denied);
                  }
               }
            }
            // A press on the send button is consumed whether or not anything was sent.
            return true;
         }
      }
      // Начало прокрутки перетаскиванием в области содержимого
      if (scrollRange > 0.0F && x >= px && x <= px + pw && y > headerH + py && y <= getHeight() + py) {
         draggingSlider = true;
         scrollDragLastY = y;
         scrollVelocity = 0.0F;
      }
      if (super.touchDown2(x, y)) {
         return true;
      }
      // When collapsed, presses that reach this point are not consumed; otherwise an armed scroll
      // drag also counts as handled.
      if (collapsed) {
         return false;
      }
      return draggingSlider || super.touchDown2(x, y);
   }

   @Override
   public final boolean touchUp2(int x, int y) {
      if (draggingScroll) {
         draggingScroll = false;
      }
      draggingSlider = false;
      scrollDragLastY = -1;
      CountryTemplate sc = selectedCountry;
      if (sc != null) {
         int pid = playerCountryId;
         // Tabs switch on release, only for the player's own country; switching resets the scroll
         // and relays out before reporting the tutorial event.
         if (pid != -1 && sc.id == pid) {
            // Переключение вкладок
            int ty = tabRowY;
            if (ty > 0 && y >= ty && y <= ty + tabHeight) {
               int mx = managementTabX;
               TutorialStep.StepType type = TutorialStep.StepType.CLICK_UI;
               if (x >= mx && x <= mx + tabWidth) {
                  armyTab = 0;
                  contentScroll = 0.0F;
                  layoutPanel();
                  TutorialManager.getInstance().onUiEvent(type, "dip_tab_management");
                  return true;
               }
               int ax = armyTabX;
               if (x >= ax && x <= ax + tabWidth) {
                  armyTab = 1;
                  contentScroll = 0.0F;
                  layoutPanel();
                  TutorialManager.getInstance().onUiEvent(type, "dip_tab_army");
                  return true;
               }
            }
         }
      }
      // Кнопка сворачивания
      int btn = Ui.scale(28);
      int btnX = posX + width - btn - Ui.scale(8);
      int btnY = Ui.scale(8) + posY;
      // The collapse toggle returns before sendPendingActions, so releasing on the button does not
      // commit a slider drag.
      if (x >= btnX && x <= btnX + btn && y >= btnY && y <= btnY + btn) {
         collapsed = !collapsed;
         return true;
      }
      // Committing here means each drag produces one action at release rather than one per move.
      sendPendingActions();
      draggingGift = false;
      if (collapsed) {
         return false;
      }
      return super.touchUp2(x, y);
   }

   @Override
   public final void draw(com.badlogic.gdx.graphics.g2d.SpriteBatch c) {
      Color dimColor = dimTextColor;
      if (!isVisible()) {
         return;
      }
      int px = getPosX();
      int py = getPosY();
      int pw = getWidth();
      int ph = getHeight();
      int pad = Ui.scale(32);
      Ui.drawPanelBackground(c, px, py, pw, ph);
      Ui.drawPanelFrame(c, Ui.scale(12) + px, Ui.scale(12) + py, pw - Ui.scale(24), ph - Ui.scale(24), Ui.scale(16));
      int headerH = Ui.scale(44);
      if (titleLabel == null || titleLabel.label == null) {
         LanguageManager.getString("dip_title");
      }
      int ix = px + pad;
      int iy = py + pad;
      int iw = pw - pad * 2;
      int border = Ui.scale(3);
      Color textColor = accentColor;
      // The header box is filled with the accent colour; the four corner squares give it its
      // framed look.
      Ui.drawRoundRect(ix, iy, iw, headerH, border, textColor, textColor, c);
      // Уголки заголовка
      Color highlight = Ui.highlightColor;
      c.setColor(highlight);
      ImageManager.getImage(GameImages.pixel).drawScaled(c, ix - Ui.scale(2), iy - Ui.scale(2), Ui.scale(8), Ui.scale(8));
      ImageEntry cornerTopRight = ImageManager.getImage(GameImages.pixel);
      int right = ix + iw;
      cornerTopRight.drawScaled(c, right - Ui.scale(6), iy - Ui.scale(2), Ui.scale(8), Ui.scale(8));
      ImageEntry cornerBottomLeft = ImageManager.getImage(GameImages.pixel);
      int cornerX = ix - Ui.scale(2);
      int headerBottom = iy + headerH;
      cornerBottomLeft.drawScaled(c, cornerX, headerBottom - Ui.scale(6), Ui.scale(8), Ui.scale(8));
      ImageManager.getImage(GameImages.pixel).drawScaled(c, right - Ui.scale(6), headerBottom - Ui.scale(6), Ui.scale(8), Ui.scale(8));
      Color white = Color.WHITE;
      c.setColor(white);
      // The generic title prefix is drawn here; titleLabel, whose text refreshButtons sets to the
      // country name, is rendered relative to the panel origin.
      String title = LanguageManager.getString("dip_title") + ": ";
      GlyphLayout layout = Ui.layout;
      layout.setText(Ui.titleFont, title);
      int titleH = (int) layout.height;
      Ui.drawTitleText(c, title, Ui.scale(8) + ix, headerH / 2 + iy - titleH / 2, highlight);
      titleLabel.render(c, px, py);
      // Кнопка сворачивания
      int btn = Ui.scale(28);
      int panelRight = px + pw;
      int btnX = panelRight - btn - Ui.scale(8);
      int btnY = Ui.scale(8) + py;
      Color buttonBg = Ui.buttonColor;
      Color outlineColor = Ui.outlineColor;
      Ui.drawRoundRect(btnX, btnY, btn, btn, Ui.scale(2), buttonBg, outlineColor, c);
      String sym = collapsed ? "+" : "\u2014";
      int halfBtn = btn / 2;
      Ui.drawCenteredText(c, sym, btnX + halfBtn, btnY + halfBtn, textColor);
      if (collapsed) {
         return;
      }
      // Sprites batched so far are flushed before the scissor is enabled so the header is not
      // clipped.
      c.flush();
      // Обрезка содержимого ниже заголовка
      int sw = Ui.screenWidth;
      int sh = Ui.screenHeight;
      // The scissor needs backbuffer pixels with y from the bottom, so UI coordinates are scaled
      // by the backbuffer-to-UI ratio and flipped. The clipped area is the panel height below the
      // header box.
      float sx = (float) GdxContext.graphics.getWidth() / sw;
      float sy = (float) GdxContext.graphics.getHeight() / sh;
      int clipH = ph - (headerBottom - py);
      float clipHf = clipH;
      GdxContext.gl.glEnable(3089); // GL_SCISSOR_TEST
      GdxContext.gl.glScissor((int) (px * sx), (int) ((sh - headerBottom - clipH) * sy), (int) (pw * sx), (int) (sy * clipHf));
      // Content starts 16 units below the header and moves up by the scroll amount, the same base
      // layoutPanel uses.
      int y = Ui.scale(16) + headerBottom - (int) contentScroll;
      int rowH = Ui.scale(22);
      if (selectedCountry != null && viewedCountry != null) {
         Country player = GameManager.getInstance().getPlayerCountry();
         int pid = playerCountryId;
         boolean isPlayerCountry = pid != -1 && selectedCountry.id == pid;
         int textPad = Ui.scale(4);
         // The government form row is drawn for any shown country, which is why layoutPanel adds
         // one row for it.
         String govLabel = LanguageManager.getString("dip_gov_form") != null ? LanguageManager.getString("dip_gov_form") : "Government Form";
         int govY = y + textPad;
         Ui.drawText(c, govLabel, ix, govY, dimColor);
         GovernmentForm form = viewedCountry.currentForm;
         String formName;
         if (form != null) {
            formName = form.getLocalizedName();
         } else {
            formName = "Unknown";
         }
         layout.setText(Ui.font, formName);
         Ui.drawText(c, formName, right - (int) layout.width, govY, textColor);
         Color line = lineColor;
         c.setColor(line);
         ImageManager.getImage(GameImages.pixel).drawScaled(c, ix, Ui.scale(2) + (y + rowH), iw, Ui.scale(2));
         c.setColor(white);
         int rowY = Ui.scale(8) + rowH + y;
         // An active message replaces the info rows; buttons still draw because they are children.
         if (messageTimer > 0.0F) {
            Ui.drawCenteredText(c, messageText, pw / 2 + px, Ui.scale(40) + rowY, messageColor);
            Ui.scale(100);
         } else if (!isPlayerCountry) {
            // --- Сведения о чужой стране ---
            Ui.font.getData().setScale(0.85F);
            String ptsLabel = LanguageManager.getString("dip_diplo_pts");
            int ptsY = rowY + textPad;
            Ui.drawText(c, ptsLabel, ix, ptsY, dimColor);
            String ptsValue = String.valueOf(player.getDiplomacyPoints());
            layout.setText(Ui.font, ptsValue);
            Ui.drawText(c, ptsValue, right - (int) layout.width, ptsY, Ui.valueColor);
            c.setColor(line);
            ImageManager.getImage(GameImages.pixel).drawScaled(c, ix, Ui.scale(2) + (rowY + rowH), iw, Ui.scale(2));
            c.setColor(white);

            int statusRow = rowY + (Ui.scale(8) + rowH);
            String statusLabel = LanguageManager.getString("dip_status");
            int statusY = statusRow + textPad;
            Ui.drawText(c, statusLabel, ix, statusY, dimColor);
            String statusText = LanguageManager.getString("dip_independent");
            Color statusColor;
            // Status shows allied before puppet; a country that is neither shows as independent in
            // the accent colour.
            if (viewedCountry.isAlly()) {
               statusText = LanguageManager.getString("dip_allied");
               statusColor = allyColor;
            } else if (viewedCountry.isPuppet()) {
               statusText = LanguageManager.getString("dip_is_puppet");
               statusColor = puppetColor;
            } else {
               statusColor = textColor;
            }
            layout.setText(Ui.font, statusText);
            Ui.drawText(c, statusText, right - (int) layout.width, statusY, statusColor);
            c.setColor(line);
            ImageManager.getImage(GameImages.pixel).drawScaled(c, ix, Ui.scale(2) + (statusRow + rowH), iw, Ui.scale(2));
            c.setColor(white);

            // Отношения
            int relationRow = statusRow + (Ui.scale(8) + rowH);
            String relLabel = LanguageManager.getString("dip_relation");
            int relY = relationRow + textPad;
            Ui.drawText(c, relLabel, ix, relY, dimColor);
            // Relation bar: 64 units wide with a 1-unit outline, filled in proportion to the
            // relation, and left empty when the relation is negative.
            int relation = getAllianceRelation();
            String relText = String.valueOf(relation);
            layout.setText(Ui.font, relText);
            int relTextX = right - (int) layout.width;
            Ui.drawText(c, relText, relTextX, relY, textColor);
            int barW = Ui.scale(64);
            int barH = Ui.scale(8);
            int barX = relTextX - barW - Ui.scale(8);
            int barY = relY - barH / 2;
            Color barBg = Ui.barBackground;
            c.setColor(barBg);
            ImageManager.getImage(GameImages.pixel).drawScaled(c, barX, barY, barW, barH);
            c.setColor(textColor);
            ImageManager.getImage(GameImages.pixel).drawScaled(c, barX, barY, barW, Ui.scale(1));
            ImageManager.getImage(GameImages.pixel).drawScaled(c, barX, barY + barH - Ui.scale(1), barW, Ui.scale(1));
            ImageManager.getImage(GameImages.pixel).drawScaled(c, barX, barY, Ui.scale(1), barH);
            ImageManager.getImage(GameImages.pixel).drawScaled(c, barX + barW - Ui.scale(1), barY, Ui.scale(1), barH);
            c.setColor(barFillColor);
            int relFill = (int) (Math.max(0, relation) / 100.0F * barW);
            if (relFill > 0) {
               ImageManager.getImage(GameImages.pixel).drawScaled(c, Ui.scale(1) + barX, Ui.scale(1) + barY, relFill - Ui.scale(2), barH - Ui.scale(2));
            }
            c.setColor(white);
            c.setColor(line);
            ImageManager.getImage(GameImages.pixel).drawScaled(c, ix, Ui.scale(2) + (relationRow + rowH), iw, Ui.scale(2));
            c.setColor(white);

            // Влияние
            int influenceRow = relationRow + (Ui.scale(8) + rowH);
            int influence = viewedCountry.getInfluence(player.getName());
            String infLabel = LanguageManager.getString("dip_influence");
            int infY = influenceRow + textPad;
            Ui.drawText(c, infLabel, ix, infY, dimColor);
            String infText = influence + " / 100";
            layout.setText(Ui.font, infText);
            int infTextX = right - (int) layout.width;
            Color infValueColor = infoColor;
            Ui.drawText(c, infText, infTextX, infY, infValueColor);
            int infBarW = Ui.scale(64);
            int infBarH = Ui.scale(8);
            int infBarX = infTextX - infBarW - Ui.scale(8);
            int halfBar = infBarH / 2;
            int infBarY = infY - halfBar;
            c.setColor(barBg);
            ImageManager.getImage(GameImages.pixel).drawScaled(c, infBarX, infBarY, infBarW, infBarH);
            c.setColor(textColor);
            ImageManager.getImage(GameImages.pixel).drawScaled(c, infBarX, infBarY, infBarW, Ui.scale(1));
            ImageManager.getImage(GameImages.pixel).drawScaled(c, infBarX, infBarY + infBarH - Ui.scale(1), infBarW, Ui.scale(1));
            ImageManager.getImage(GameImages.pixel).drawScaled(c, infBarX, infBarY, Ui.scale(1), infBarH);
            ImageManager.getImage(GameImages.pixel).drawScaled(c, infBarX + infBarW - Ui.scale(1), infBarY, Ui.scale(1), infBarH);
            c.setColor(Color.valueOf("8c40d9ff"));
            float infBarWf = infBarW;
            // Influence fill is clamped to 0..100 and drawn in its own colour.
            int infFill = (int) (Math.max(0, Math.min(100, influence)) / 100.0F * infBarWf);
            if (infFill > 0) {
               ImageManager.getImage(GameImages.pixel).drawScaled(c, Ui.scale(1) + infBarX, Ui.scale(1) + infBarY, infFill - Ui.scale(2), infBarH - Ui.scale(2));
            }
            c.setColor(white);
            c.setColor(line);
            ImageManager.getImage(GameImages.pixel).drawScaled(c, ix, Ui.scale(2) + (influenceRow + rowH), iw, Ui.scale(2));
            c.setColor(white);
            int nextRow = influenceRow + (Ui.scale(8) + rowH);

            // Стремление к независимости (только для марионеток)
            if (viewedCountry.isPuppet()) {
               float liberty = viewedCountry.getLibertyDesire();
               String libLabel = LanguageManager.getString("dip_liberty_desire");
               int libY = nextRow + textPad;
               Ui.drawText(c, libLabel, ix, libY, dimColor);
               String libText = (int) liberty + " / 100";
               layout.setText(Ui.font, libText);
               int libTextX = right - (int) layout.width;
               Color libColor = Ui.actionColor;
               Ui.drawText(c, libText, libTextX, libY, libColor);
               int libBarX = libTextX - infBarW - Ui.scale(8);
               int libBarY = libY - halfBar;
               c.setColor(barBg);
               ImageManager.getImage(GameImages.pixel).drawScaled(c, libBarX, libBarY, infBarW, infBarH);
               c.setColor(textColor);
               ImageManager.getImage(GameImages.pixel).drawScaled(c, libBarX, libBarY, infBarW, Ui.scale(1));
               ImageManager.getImage(GameImages.pixel).drawScaled(c, libBarX, libBarY + infBarH - Ui.scale(1), infBarW, Ui.scale(1));
               ImageManager.getImage(GameImages.pixel).drawScaled(c, libBarX, libBarY, Ui.scale(1), infBarH);
               ImageManager.getImage(GameImages.pixel).drawScaled(c, libBarX + infBarW - Ui.scale(1), libBarY, Ui.scale(1), infBarH);
               c.setColor(libColor);
               int libFill = (int) (Math.max(0.0F, Math.min(100.0F, liberty)) / 100.0F * infBarWf);
               if (libFill > 0) {
                  ImageManager.getImage(GameImages.pixel)
                        .drawScaled(c, Ui.scale(1) + libBarX, Ui.scale(1) + libBarY, libFill - Ui.scale(2), infBarH - Ui.scale(2));
               }
               c.setColor(white);
               c.setColor(line);
               ImageManager.getImage(GameImages.pixel).drawScaled(c, ix, Ui.scale(2) + (nextRow + rowH), iw, Ui.scale(2));
               c.setColor(white);
               nextRow += Ui.scale(8) + rowH;
            }

            // Военная усталость
            float warExhaustion = viewedCountry.getWarExhaustion();
            String weLabel = LanguageManager.getString("war_exhaustion");
            int weY = nextRow + textPad;
            Ui.drawText(c, weLabel, ix, weY, dimColor);
            // War exhaustion is a fraction shown as a truncated percent: 0.457 shows as 45%.
            String weText = (int) (warExhaustion * 100.0F) + "%";
            layout.setText(Ui.font, weText);
            Ui.drawText(c, weText, right - (int) layout.width, weY, Ui.actionColor);
            c.setColor(line);
            ImageManager.getImage(GameImages.pixel).drawScaled(c, ix, Ui.scale(2) + (nextRow + rowH), iw, Ui.scale(2));
            c.setColor(white);

            // Стоимость финансирования
            int costRow = Ui.scale(8) + rowH + nextRow;
            String costLabel = LanguageManager.getString("dip_finance_cost_label");
            int costY = costRow + textPad;
            Ui.drawText(c, costLabel, ix, costY, dimColor);
            // Uses the same getFinanceCost as the finance button, so row and button agree.
            String costText = Ui.formatNumber(getFinanceCost()) + " " + LanguageManager.getString("dip_gold");
            layout.setText(Ui.font, costText);
            Ui.drawText(c, costText, right - (int) layout.width, costY, infValueColor);
            int sepY = Ui.scale(16) + rowH + costRow;
            Ui.font.getData().setScale(1.0F);
            c.setColor(textColor);
            ImageManager.getImage(GameImages.pixel).drawScaled(c, ix, sepY, iw, Ui.scale(4));
            c.setColor(white);
         } else {
            // --- Собственная страна игрока ---
            Ui.drawText(c, LanguageManager.getString("dip_your_country"), ix, rowY + textPad, homeCountryColor);
            int pointsRow = Ui.scale(8) + rowH + rowY;
            int icon = Ui.scale(20);
            rowHeight = rowH;
            labelX = ix;
            valueX = iw;
            pointsRowY = pointsRow;
            c.setColor(Color.valueOf("1e3a8aff"));
            ImageEntry ptsIcon = ImageManager.getImage(GameImages.diplomacyIcon);
            int ptsTextY = pointsRow + textPad;
            int halfIcon = icon / 2;
            int ptsIconY = ptsTextY - halfIcon;
            ptsIcon.drawScaled(c, ix, Ui.scale(6) + ptsIconY, icon, icon);
            c.setColor(white);
            String ptsText = LanguageManager.formatString("dip_diplo_pts_label", player.getDiplomacyPoints());
            int textX = ix + icon;
            Ui.drawText(c, ptsText, Ui.scale(6) + textX, ptsTextY, textColor);
            int goldX = Ui.scale(180) + ix;
            c.setColor(Color.valueOf("d4af37ff"));
            ImageManager.getImage(GameImages.goldIcon).drawScaled(c, goldX, Ui.scale(6) + ptsIconY, icon, icon);
            c.setColor(white);
            Ui.drawText(c, LanguageManager.formatString("dip_gold_label", Ui.formatNumber(player.getGold())), Ui.scale(6) + (goldX + icon), ptsTextY, textColor);

            int soldiersRow = Ui.scale(8) + rowH + pointsRow;
            // Pointer position converted from backbuffer pixels to UI units with the same ratio as
            // the scissor, for hover tooltips.
            float mouseScaleX = (float) GdxContext.graphics.getWidth() / Ui.screenWidth;
            float mouseScaleY = (float) GdxContext.graphics.getHeight() / Ui.screenHeight;
            int mouseX = (int) (GdxContext.input.getX() / mouseScaleX);
            int mouseY = (int) (GdxContext.input.getY() / mouseScaleY);
            c.setColor(textColor);
            ImageEntry soldiersIcon = ImageManager.getImage(GameImages.soldiersIcon);
            int soldiersY = soldiersRow + textPad;
            int soldiersIconY = soldiersY - halfIcon;
            soldiersIcon.drawScaled(c, ix, Ui.scale(6) + soldiersIconY, icon, icon);
            c.setColor(white);
            Ui.drawText(c, LanguageManager.getString("dip_soldiers_active") + ": " + Ui.formatNumber(player.getMilitaryCount()),
                  Ui.scale(6) + textX, soldiersY, textColor);
            // Stat-row hover covers the left 180 units and one icon height above and below the row
            // text.
            if (mouseX >= ix && mouseX <= Ui.scale(180) + ix && mouseY >= soldiersY - icon && mouseY <= soldiersY + icon) {
               tooltipText = player.getManpowerReport();
            }
            int strengthX = Ui.scale(180) + ix;
            c.setColor(Ui.valueColor);
            ImageEntry strengthIcon = ImageManager.getImage(GameImages.strengthIcon);
            int strengthIconY = Ui.scale(6) + soldiersIconY;
            strengthIcon.drawScaled(c, strengthX, strengthIconY, icon, icon);
            c.setColor(white);
            Ui.drawText(c, LanguageManager.formatString("dip_strength_label", player.calculateTotalStrength()), Ui.scale(6) + (strengthX + icon),
                  soldiersY, textColor);

            int workersRow = Ui.scale(8) + rowH + soldiersRow;
            workersRowY = workersRow;
            c.setColor(textColor);
            ImageEntry workersIcon = ImageManager.getImage(GameImages.workersIcon);
            int workersY = workersRow + textPad;
            workersIcon.drawScaled(c, ix, Ui.scale(6) + (workersY - halfIcon), icon, icon);
            c.setColor(white);
            Ui.drawText(c, LanguageManager.getString("dip_workers") + ": " + Ui.formatNumber(player.getWorkersCount()), Ui.scale(6) + textX, workersY,
                  textColor);
            if (mouseX >= ix && mouseX <= Ui.scale(180) + ix && (mouseY >= workersY - icon && mouseY <= workersY + icon)) {
               tooltipText = player.getManpowerReport();
            }

            // armyRowY holds the war-exhaustion row, which the "dip_exhaustion" highlight reads.
            int exhaustionRow = Ui.scale(8) + rowH + workersRow;
            armyRowY = exhaustionRow;
            c.setColor(Ui.actionColor);
            ImageEntry exhaustionIcon = ImageManager.getImage(GameImages.exhaustionIcon);
            int exY = exhaustionRow + textPad;
            exhaustionIcon.drawScaled(c, ix, Ui.scale(6) + (exY - halfIcon), icon, icon);
            c.setColor(white);
            int exPct = (int) (player.getWarExhaustion() * 100.0F);
            Ui.drawText(c, LanguageManager.getString("war_exhaustion") + ": " + exPct + "%", Ui.scale(6) + textX, exY, textColor);
            if (mouseX >= ix && mouseX <= Ui.scale(180) + ix && mouseY >= exY - icon && mouseY <= exY + icon) {
               tooltipText = LanguageManager.formatString("ingame_tt_war_exhaustion", exPct);
            }

            int revolutionRow = Ui.scale(8) + rowH + exhaustionRow;
            revolutionRowY = revolutionRow;
            c.setColor(Color.ORANGE);
            ImageEntry revolutionIcon = ImageManager.getImage(GameImages.revolutionIcon);
            int revY = revolutionRow + textPad;
            revolutionIcon.drawScaled(c, ix, Ui.scale(6) + (revY - halfIcon), icon, icon);
            c.setColor(white);
            // Revolution risk is a fraction shown as a truncated percent.
            int revPct = (int) (player.revolutionRisk * 100.0F);
            Ui.drawText(c, LanguageManager.getString("revolution_risk") + ": " + revPct + "%", Ui.scale(6) + textX, revY, textColor);
            if (mouseX >= ix && mouseX <= Ui.scale(180) + ix && mouseY >= revY - icon && mouseY <= revY + icon) {
               tooltipText = "Chance of civil war splitting the country.";
            }

            // Вкладки «Управление» / «Армия»
            int tabsY = Ui.scale(16) + rowH + revolutionRow;
            int tabW = iw / 2;
            this.tabRowY = tabsY;
            this.managementTabX = ix;
            this.armyTabX = ix + tabW;
            tabWidth = tabW;
            int tabH = this.tabHeight = Ui.scale(36);
            boolean mgmtActive = armyTab == 0;
            Color mgmtBg = mgmtActive ? textColor : Ui.barBackground;
            Ui.drawRoundRect(managementTabX, tabRowY, tabW, tabH, Ui.scale(2), mgmtBg, textColor, c);
            // Falls back to a built-in label when the localisation key is missing.
            String mgmtLabel = LanguageManager.hasString("tab_management") ? LanguageManager.getString("tab_management")
                  : "\u0423\u043f\u0440\u0430\u0432\u043b\u0435\u043d\u0438\u0435";
            int halfTab = tabW / 2;
            Ui.drawCenteredText(c, mgmtLabel, managementTabX + halfTab, this.tabHeight / 2 + tabRowY, mgmtActive ? highlight : textColor);
            boolean armyActive = armyTab == 1;
            Color armyBg = armyActive ? textColor : Ui.barBackground;
            Ui.drawRoundRect(armyTabX, tabRowY, tabW, this.tabHeight, Ui.scale(2), armyBg, textColor, c);
            String armyLabel = LanguageManager.hasString("tab_army") ? LanguageManager.getString("tab_army") : "\u0410\u0440\u043c\u0438\u044f";
            Ui.drawCenteredText(c, armyLabel, this.armyTabX + halfTab, this.tabHeight / 2 + tabRowY, armyActive ? highlight : textColor);
            int contentY = Ui.scale(12) + this.tabHeight + tabsY;
            int blockH = Ui.scale(56);
            int rowStep = Ui.scale(16) + Ui.scale(56);
            // Management tab: militaryRowY is zeroed so the army-tab row cannot be hit. Each block
            // has its label at the row, a 22-high bar 24 below, and 72 units to the next block.
            if (armyTab == 0) {
               // --- Вкладка управления ---
               this.militaryRowY = 0;
               c.setColor(Ui.dividerColor);
               // Dashed divider: 8-unit dashes every 14 units, the last one cut to the remaining
               // width.
               for (int dx = 0; dx < iw; dx = Ui.scale(6) + Ui.scale(8) + dx) {
                  int segW = Math.min(Ui.scale(8), iw - dx);
                  ImageManager.getImage(GameImages.pixel).drawScaled(c, ix + dx, contentY, segW, 2);
               }
               Color white2 = Color.WHITE;
               c.setColor(white2);
               this.taxationRowY = Ui.scale(16) + contentY;
               Ui.drawText(c, LanguageManager.getString("dip_taxation") + ": " + this.taxation + "%", ix, this.taxationRowY, textColor);
               int taxBarY = Ui.scale(24) + this.taxationRowY;
               int taxBarH = Ui.scale(22);
               GovernmentForm taxForm = player.currentForm;
               // Tax and conscription bars show the government form's limits; social and science
               // pass 0 and 100, so they get no limit markers.
               drawTaxBar(c, ix, taxBarY, iw, taxBarH, this.taxation, Color.valueOf("91c068ff"), Color.valueOf("d44646ff"),
                     taxForm.minTaxes, taxForm.maxTaxes);
               Ui.drawText(c, LanguageManager.getString("dip_conscription") + ": " + this.conscription + "%", ix, this.taxationRowY + rowStep, textColor);
               int consRow = this.taxationRowY + rowStep;
               GovernmentForm consForm = player.currentForm;
               drawTaxBar(c, ix, Ui.scale(24) + consRow, iw, Ui.scale(22), this.conscription, Color.valueOf("91c068ff"),
                     Color.valueOf("1e3a8aff"), consForm.minConscription, consForm.maxConscription);
               String socialText = LanguageManager.getString("cgsdiplomacymenu_socialsecuritylabel") + ": " + socialSecurity + "%";
               int socialOffset = rowStep * 2;
               Ui.drawText(c, socialText, ix, this.taxationRowY + socialOffset, textColor);
               int socialRow = this.taxationRowY + socialOffset;
               drawTaxBar(c, ix, Ui.scale(24) + socialRow, iw, Ui.scale(22), socialSecurity, Color.valueOf("91c068ff"),
                     Color.valueOf("3b82f6ff"), 0.0F, 100.0F);
               String scienceText = LanguageManager.getString("cgsdiplomacymenu_sciencelabel") + ": " + scienceFunding + "%";
               int scienceOffset = rowStep * 3;
               Ui.drawText(c, scienceText, ix, this.taxationRowY + scienceOffset, textColor);
               int scienceRow = this.taxationRowY + scienceOffset;
               drawTaxBar(c, ix, Ui.scale(24) + scienceRow, iw, Ui.scale(22), scienceFunding, Color.valueOf("84ccf7ff"),
                     Color.valueOf("1d4ed8ff"), 0.0F, 100.0F);
               String milText = LanguageManager.getString("dip_military_spending") + ": " + this.militarySpending + "%";
               int milOffset = rowStep * 4;
               Ui.drawText(c, milText, ix, this.taxationRowY + milOffset, textColor);
               int milRow = this.taxationRowY + milOffset;
               GovernmentForm milForm = player.currentForm;
               drawMilitaryBar(c, ix, Ui.scale(24) + milRow, iw, Ui.scale(22), this.militarySpending, milForm.minMilitarySpending, milForm.maxMilitarySpending);
               c.setColor(textColor);
               ImageEntry sepLine = ImageManager.getImage(GameImages.pixel);
               // A 4-unit separator closes the last block.
               int sepRow = this.taxationRowY + milOffset + blockH;
               sepLine.drawScaled(c, ix, Ui.scale(4) + sepRow, iw, Ui.scale(4));
               c.setColor(white2);
               // Подсказки при наведении
               if (mouseX >= ix && mouseX <= right) {
                  int hoverRow = this.taxationRowY;
                  if (mouseY >= hoverRow && mouseY < hoverRow + blockH) {
                     tooltipText = LanguageManager.getString("tt_dip_tax");
                  }
               }
               if (mouseX >= ix && mouseX <= right) {
                  int hoverRow = this.taxationRowY + rowStep;
                  if (mouseY >= hoverRow && mouseY < hoverRow + blockH) {
                     tooltipText = LanguageManager.getString("tt_dip_cons");
                  }
               }
               if (mouseX >= ix && mouseX <= right) {
                  int hoverRow = this.taxationRowY + socialOffset;
                  if (mouseY >= hoverRow && mouseY < hoverRow + blockH) {
                     tooltipText = LanguageManager.hasString("tt_dip_social_security") ? LanguageManager.getString("tt_dip_social_security")
                           : "Controls social security funding.";
                  }
               }
               if (mouseX >= ix && mouseX <= right) {
                  int hoverRow = this.taxationRowY + scienceOffset;
                  if (mouseY >= hoverRow && mouseY < hoverRow + blockH) {
                     tooltipText = LanguageManager.getString("cgsdiplomacymenu_sciencetooltip");
                  }
               }
               if (mouseX >= ix && mouseX <= right) {
                  int hoverRow = this.taxationRowY + milOffset;
                  if (mouseY >= hoverRow && mouseY < hoverRow + blockH) {
                     tooltipText = LanguageManager.getString("tt_dip_mil_spending");
                  }
               }
            } else {
               // --- Вкладка армии ---
               this.taxationRowY = 0;
               c.setColor(Ui.dividerColor);
               for (int dx = 0; dx < iw; dx = Ui.scale(6) + Ui.scale(8) + dx) {
                  int segW = Math.min(Ui.scale(8), iw - dx);
                  ImageManager.getImage(GameImages.pixel).drawScaled(c, ix + dx, contentY, segW, 2);
               }
               Color white2 = Color.WHITE;
               c.setColor(white2);
               int milRow = this.militaryRowY = Ui.scale(16) + contentY;
               Ui.drawText(c, LanguageManager.getString("dip_military_spending") + ": " + this.militarySpending + "%", ix, this.militaryRowY, textColor);
               int milBarY = Ui.scale(24) + this.militaryRowY;
               int milBarH = Ui.scale(22);
               GovernmentForm milForm = player.currentForm;
               drawMilitaryBar(c, ix, milBarY, iw, milBarH, this.militarySpending, milForm.minMilitarySpending, milForm.maxMilitarySpending);
               this.armyRowYValue = milRow + rowStep;
               boolean hasArtillery = player.artilleryFactoryLevel > 0 || player.hasTechForUpgrade("artilleryfactory");
               boolean hasTanks = player.tankFactoryLevel > 0 || player.hasTechForUpgrade("tankfactory");
               int infPct;
               int tankPct;
               int artPct;
               // Shares for the bar. Without artillery or tanks everything is infantry. With one
               // type, that type gets the rest of 100 after infantry. With both, tanks get what
               // infantry and artillery leave, never below 0. Infantry is at least 20 whenever
               // another type exists.
               if (!hasArtillery && !hasTanks) {
                  tankPct = 0;
                  artPct = 0;
                  infPct = 100;
               } else if (!hasArtillery && hasTanks) {
                  infPct = Math.max(20, infantryPct);
                  tankPct = 100 - infPct;
                  artPct = 0;
               } else if (hasArtillery && !hasTanks) {
                  infPct = Math.max(20, infantryPct);
                  artPct = 100 - infPct;
                  tankPct = 0;
               } else {
                  infPct = Math.max(20, infantryPct);
                  artPct = artilleryPct;
                  tankPct = Math.max(0, 100 - infPct - artPct);
               }
               String infName = LanguageManager.getString("res_infantry");
               String artName = LanguageManager.getString("res_artillery");
               String tankName = LanguageManager.getString("res_tanks");
               Ui.drawText(c,
                     LanguageManager.hasString("dip_army_composition") ? LanguageManager.getString("dip_army_composition")
                     : "\u0421\u043e\u0441\u0442\u0430\u0432 \u0430\u0440\u043c\u0438\u0438", ix, this.armyRowYValue, textColor);
               String compText = infPct + "% " + infName + "  /  " + artPct + "% " + artName + "  /  " + tankPct + "% " + tankName;
               Ui.font.getData().setScale(0.72F);
               GlyphLayout layout2 = Ui.layout;
               layout2.setText(Ui.font, compText);
               Ui.drawText(c, compText, right - (int) layout2.width, this.armyRowYValue, dimColor);
               Ui.font.getData().setScale(1.0F);

               // Полоса состава армии
               int compBarY = Ui.scale(24) + this.armyRowYValue;
               int compBarH = Ui.scale(22);
               Color compBg = Ui.barBackground;
               Color outline = Ui.outlineColor;
               Ui.drawRoundRect(ix, compBarY, iw, compBarH, Ui.scale(1), compBg, outline, c);
               // Segment widths are truncated. Infantry is drawn inset and only when wider than 2
               // units; the other segments follow it directly, grey when that type is unavailable.
               int infW = (int) (iw * infPct / 100.0F);
               int artW = (int) (iw * artPct / 100.0F);
               int tankW = (int) (iw * tankPct / 100.0F);
               if (infW > Ui.scale(2)) {
                  c.setColor(Color.valueOf("4a8c3fff"));
                  ImageManager.getImage(GameImages.pixel)
                        .drawScaled(c, Ui.scale(1) + ix, Ui.scale(1) + compBarY, infW - Ui.scale(2), compBarH - Ui.scale(2));
               }
               if (artW > 0) {
                  c.setColor(hasArtillery ? Color.valueOf("c47f17ff") : Color.valueOf("888888ff"));
                  ImageManager.getImage(GameImages.pixel).drawScaled(c, ix + infW, Ui.scale(1) + compBarY, artW, compBarH - Ui.scale(2));
               }
               if (tankW > 0) {
                  c.setColor(hasTanks ? Color.valueOf("3b6ea8ff") : Color.valueOf("888888ff"));
                  ImageManager.getImage(GameImages.pixel).drawScaled(c, ix + infW + artW, Ui.scale(1) + compBarY, tankW, compBarH - Ui.scale(2));
               }
               c.setColor(white2);
               c.setColor(outline);
               // Dividers and grip handles mark each movable edge: the infantry edge when any
               // other type exists, the artillery edge only when both do, matching touchDown2's
               // edge choice.
               if (hasArtillery || hasTanks) {
                  ImageManager.getImage(GameImages.pixel).drawScaled(c, ix + infW - Ui.scale(1), compBarY, Ui.scale(2), compBarH);
               }
               if (hasArtillery && hasTanks) {
                  ImageManager.getImage(GameImages.pixel).drawScaled(c, ix + infW + artW - Ui.scale(1), compBarY, Ui.scale(2), compBarH);
               }
               c.setColor(white2);
               // Бегунки на границах долей
               if (hasArtillery || hasTanks) {
                  int handleX = ix + infW - Ui.scale(7);
                  int handleH = Ui.scale(8) + compBarH;
                  int handleY = compBarY - Ui.scale(4);
                  int handleW = Ui.scale(14);
                  Color handleBg = Color.valueOf("e6dbd1ff");
                  Ui.drawRoundRect(handleX, handleY, handleW, handleH, Ui.scale(1), handleBg, outline, c);
                  c.setColor(outline);
                  int gripY = Ui.scale(6) + handleY;
                  int gripH = handleH - Ui.scale(12);
                  ImageManager.getImage(GameImages.pixel).drawScaled(c, Ui.scale(4) + handleX, gripY, Ui.scale(1), gripH);
                  ImageManager.getImage(GameImages.pixel).drawScaled(c, Ui.scale(7) + handleX, gripY, Ui.scale(1), gripH);
                  ImageManager.getImage(GameImages.pixel).drawScaled(c, Ui.scale(10) + handleX, gripY, Ui.scale(1), gripH);
                  c.setColor(white2);
               }
               if (hasTanks && hasArtillery) {
                  int handleX = ix + infW + artW - Ui.scale(7);
                  int handleH = Ui.scale(8) + compBarH;
                  int handleY = compBarY - Ui.scale(4);
                  int handleW = Ui.scale(14);
                  Color handleBg = Color.valueOf("e6dbd1ff");
                  Ui.drawRoundRect(handleX, handleY, handleW, handleH, Ui.scale(1), handleBg, outline, c);
                  c.setColor(outline);
                  int gripY = Ui.scale(6) + handleY;
                  int gripH = handleH - Ui.scale(12);
                  ImageManager.getImage(GameImages.pixel).drawScaled(c, Ui.scale(4) + handleX, gripY, Ui.scale(1), gripH);
                  ImageManager.getImage(GameImages.pixel).drawScaled(c, Ui.scale(7) + handleX, gripY, Ui.scale(1), gripH);
                  ImageManager.getImage(GameImages.pixel).drawScaled(c, Ui.scale(10) + handleX, gripY, Ui.scale(1), gripH);
                  c.setColor(white2);
               }
               // When either type is missing, a glyph is drawn at the end of the filled segments
               // in grey.
               if (!hasArtillery || !hasTanks) {
                  Ui.font.getData().setScale(0.7F);
                  Ui.drawText(c, "\ud83d\udd12", Ui.scale(4) + (ix + infW + artW), Ui.scale(4) + compBarY,
                        Color.valueOf("888888ff"));
                  Ui.font.getData().setScale(1.0F);
               }

               // Легенда: текущее количество и недостающее до целевой доли
               int legendBase = compBarY + compBarH;
               int legendY = Ui.scale(10) + legendBase;
               int legendIcon = Ui.scale(16);
               int legendStep = Ui.scale(20);
               Ui.font.getData().setScale(0.8F);
               long infantry = player.getInfantry();
               long tanks = player.getTanks();
               long artillery = player.getArtillery();
               long infMissing;
               // A type's target count t satisfies t / (t + others) = share, so t = others × share
               // / (1 − share). Missing is that rounded minus the current count, never below 0. At
               // 60% infantry with 40 others the target is 60; holding 45 leaves 15 missing. A
               // 100% share is skipped because it would divide by zero.
               if (infPct < 100) {
                  double share = infPct / 100.0;
                  infMissing = Math.max(0L, Math.round((artillery + tanks) * share / (1.0 - share)) - infantry);
               } else {
                  infMissing = 0L;
               }
               long tankMissing;
               if (tankPct < 100) {
                  double share = tankPct / 100.0;
                  tankMissing = Math.max(0L, Math.round((infantry + artillery) * share / (1.0 - share)) - tanks);
               } else {
                  tankMissing = 0L;
               }
               long artMissing;
               if (artPct < 100) {
                  double share = artPct / 100.0;
                  artMissing = Math.max(0L, Math.round((infantry + tanks) * share / (1.0 - share)) - artillery);
               } else {
                  artMissing = 0L;
               }
               long infTarget = infantry + infMissing;
               long tankTarget = tanks + tankMissing;
               long artTarget = artillery + artMissing;
               c.setColor(Color.valueOf("4a8c3fff"));
               ImageManager.getImage(GameImages.infantryIcon).drawScaled(c, ix, legendY, legendIcon, legendIcon);
               c.setColor(white2);
               String infLine = infName + ": " + Ui.formatNumber(player.getInfantry()) + " " + LanguageManager.getString("mil_div");
               int legendTextX = ix + legendIcon;
               Ui.drawText(c, infLine, Ui.scale(4) + legendTextX, legendY, Color.valueOf("4a8c3fff"));
               String infRepl = LanguageManager.formatString("mil_repl_remaining_format", Ui.formatNumber(infTarget), Ui.formatNumber(infMissing));
               layout2.setText(Ui.font, infRepl);
               Ui.drawText(c, infRepl, right - (int) layout2.width, legendY, Color.valueOf("4a8c3fff"));
               int artY = legendY + legendStep;
               c.setColor(hasArtillery ? Color.valueOf("c47f17ff") : Color.valueOf("888888ff"));
               ImageManager.getImage(GameImages.artilleryIcon).drawScaled(c, ix, artY, legendIcon, legendIcon);
               c.setColor(white2);
               Ui.drawText(c, artName + ": " + Ui.formatNumber(player.getArtillery()) + " " + LanguageManager.getString("mil_bat"), Ui.scale(4) + legendTextX,
                     artY, hasArtillery ? Color.valueOf("c47f17ff") : Color.valueOf("888888ff"));
               String artRepl = LanguageManager.formatString("mil_repl_remaining_format", Ui.formatNumber(artTarget), Ui.formatNumber(artMissing));
               layout2.setText(Ui.font, artRepl);
               Ui.drawText(c, artRepl, right - (int) layout2.width, artY,
                     hasArtillery ? Color.valueOf("c47f17ff") : Color.valueOf("888888ff"));
               int tankY = artY + legendStep;
               c.setColor(hasTanks ? Color.valueOf("3b6ea8ff") : Color.valueOf("888888ff"));
               ImageManager.getImage(GameImages.tankIcon).drawScaled(c, ix, tankY, legendIcon, legendIcon);
               c.setColor(white2);
               Ui.drawText(c, tankName + ": " + Ui.formatNumber(player.getTanks()) + " " + LanguageManager.getString("mil_units"), Ui.scale(4) + legendTextX,
                     tankY, hasTanks ? Color.valueOf("3b6ea8ff") : Color.valueOf("888888ff"));
               String tankRepl = LanguageManager.formatString("mil_repl_remaining_format", Ui.formatNumber(tankTarget), Ui.formatNumber(tankMissing));
               layout2.setText(Ui.font, tankRepl);
               Ui.drawText(c, tankRepl, right - (int) layout2.width, tankY,
                     hasTanks ? Color.valueOf("3b6ea8ff") : Color.valueOf("888888ff"));
               Ui.font.getData().setScale(1.0F);
               // A 4-unit separator below the legend closes the army tab.
               int sepY = Ui.scale(8) + (tankY + legendStep);
               c.setColor(textColor);
               ImageManager.getImage(GameImages.pixel).drawScaled(c, ix, sepY, iw, Ui.scale(4));
               c.setColor(white2);
               // Подсказки при наведении
               if (mouseX >= ix && mouseX <= right) {
                  int hoverRow = this.militaryRowY;
                  if (mouseY >= hoverRow && mouseY < hoverRow + blockH) {
                     tooltipText = LanguageManager.getString("tt_dip_mil_spending");
                  }
               }
               if (mouseX >= ix && mouseX <= right) {
                  int hoverRow = this.armyRowYValue;
                  if (mouseY >= hoverRow && mouseY < hoverRow + blockH) {
                     tooltipText = LanguageManager.hasString("tt_army_composition") ? LanguageManager.getString("tt_army_composition")
                           : "\u041d\u0430\u0441\u0442\u0440\u043e\u0439\u0442\u0435 \u0446\u0435\u043b\u0435\u0432\u043e\u0439 \u0441\u043e\u0441\u0442\u0430\u0432 \u043f\u0435\u0445\u043e\u0442\u044b, \u0430\u0440\u0442\u0438\u043b\u043b\u0435\u0440\u0438\u0438 \u0438 \u0442\u0430\u043d\u043a\u043e\u0432.";
                  }
               }
            }
         }
      } else {
         // With no country shown only a prompt is drawn below the header.
         Ui.drawText(c, LanguageManager.getString("dip_select_country"), ix, Ui.scale(4) + y, textColor);
      }
      c.setColor(Color.WHITE);
      // Children are drawn inside the clip; the four side buttons are skipped here and drawn after
      // the clip is removed.
      for (Widget child : (ArrayList<Widget>) children) {
         if (child != null && child.isVisible() && child != scrollUpWidget && child != scrollDownWidget && child != sideWidgetA && child != sideWidgetB) {
            child.draw(c, 0, 0);
         }
      }
      // Строка ядерных расходов
      if (this.nuclearRowY > 0) {
         Country vc = viewedCountry;
         if (vc != null) {
            CountryTemplate sc = this.selectedCountry;
            if (sc != null) {
               int pid = playerCountryId;
               if (pid != -1 && sc.id == pid && vc.nuclearReactorLevel > 0) {
                  String nukeText = LanguageManager.getString("dip_nuclear_spending") + ": " + this.nuclearSpending + "%";
                  int nuke = this.nuclearSpending;
                  String status;
                  Color statusColor;
                  // Status bands: under 10 destroy, under 25 pause, under 50 normal, otherwise
                  // mass production, the same points marked on drawSpendingBar.
                  if (nuke < 10) {
                     status = LanguageManager.getString("nuke_status_destroy");
                     statusColor = Color.RED;
                  } else if (nuke < 25) {
                     status = LanguageManager.getString("nuke_status_pause");
                     statusColor = Color.ORANGE;
                  } else if (nuke < 50) {
                     status = LanguageManager.getString("nuke_status_normal");
                     statusColor = Color.valueOf("57624dff");
                  } else {
                     status = LanguageManager.getString("nuke_status_mass");
                     statusColor = Color.valueOf("d4a017ff");
                  }
                  Ui.font.getData().setScale(0.85F);
                  Ui.drawText(c, nukeText, ix, this.nuclearRowY, textColor);
                  GlyphLayout layout2 = Ui.layout;
                  layout2.setText(Ui.font, status);
                  c.setColor(statusColor);
                  Ui.drawText(c, status, right - (int) layout2.width, this.nuclearRowY, statusColor);
                  c.setColor(Color.WHITE);
                  Ui.font.getData().setScale(1.0F);
                  int nukeRow = this.nuclearRowY;
                  drawSpendingBar(c, ix, Ui.scale(24) + nukeRow, iw, Ui.scale(22), this.nuclearSpending);
                  float mouseScaleX = (float) GdxContext.graphics.getWidth() / Ui.screenWidth;
                  float mouseScaleY = (float) GdxContext.graphics.getHeight() / Ui.screenHeight;
                  int mouseX = (int) (GdxContext.input.getX() / mouseScaleX);
                  int mouseY = (int) (GdxContext.input.getY() / mouseScaleY);
                  if (mouseX >= ix && mouseX <= right) {
                     int hoverRow = this.nuclearRowY;
                     if (mouseY >= hoverRow && mouseY <= Ui.scale(56) + hoverRow) {
                        tooltipText = LanguageManager.hasString("tt_dip_nuke_spending") ? LanguageManager.getString("tt_dip_nuke_spending")
                              : "Controls nuclear weapon production and maintenance costs. Below 10%: nukes are destroyed. 10-25%: pause production. 25-50%: normal production. 50-100%: mass production.";
                     }
                  }
               }
            }
         }
      }
      // Ползунки дани нашей марионетки
      Country vc = viewedCountry;
      // Tribute rows are drawn at the hidden puppet button's position, 28 units apart. Labels are
      // measured with -100 exactly as getTributeSliderBounds does, so the drawn bars line up with
      // the hit-tested ones.
      if (vc != null && vc.isPuppet() && viewedCountry.getPuppetMasterName() != null
            && viewedCountry.getPuppetMasterName().equals(GameManager.getInstance().getPlayerCountry().getName())) {
         int tributeY = this.puppetButton.getPosY();
         Widget puppet = this.puppetButton;
         int tributeW;
         if (puppet != null) {
            tributeW = puppet.getWidth();
         } else {
            tributeW = iw;
         }
         int lineH = Ui.scale(28);
         Ui.font.getData().setScale(0.85F);
         String goldText = LanguageManager.formatString("dip_tribute_gold", goldTributePercent);
         String goldRef = LanguageManager.formatString("dip_tribute_gold", -100);
         GlyphLayout layout2 = Ui.layout;
         layout2.setText(Ui.font, goldRef);
         int goldLabelW = (int) layout2.width;
         Ui.drawText(c, goldText, ix, Ui.scale(6) + tributeY, textColor);
         int goldBarX = Ui.scale(12) + (ix + goldLabelW);
         int goldBarW = Math.max(Ui.scale(40), tributeW - goldLabelW - Ui.scale(20));
         drawBalanceBar(goldBarX, Ui.scale(8) + tributeY, goldBarW, Ui.scale(12), goldTributePercent, Color.valueOf("d4af37ff"), c);
         String resText = LanguageManager.formatString("dip_tribute_res", resTributePercent);
         String resRef = LanguageManager.formatString("dip_tribute_res", -100);
         layout2.setText(Ui.font, resRef);
         int resLabelW = (int) layout2.width;
         int resY = tributeY + lineH;
         Ui.drawText(c, resText, ix, Ui.scale(6) + resY, textColor);
         int resBarX = Ui.scale(12) + (ix + resLabelW);
         int resBarW = Math.max(Ui.scale(40), tributeW - resLabelW - Ui.scale(20));
         drawBalanceBar(resBarX, Ui.scale(8) + resY, resBarW, Ui.scale(12), resTributePercent, Color.valueOf("1e3a8aff"), c);
         Ui.font.getData().setScale(1.0F);
      }
      // The gift panel is drawn only with a visible support button, the same condition under which
      // layoutPanel reserves its space.
      if (showGiftPanel) {
         Widget support = this.supportButton;
         if (support != null && support.isVisible()) {
            drawGiftPanel(c, px, pw, pad);
         }
      }
      if (showIntelPanel) {
         Widget intel = intelButton;
         if (intel != null && intel.isVisible()) {
            drawIntelPanel(c, px, pw, pad);
         }
      }
      // Пунктир над кнопкой объявления войны
      Widget war = this.declareWarButton;
      if (war != null && war.isVisible()) {
         int dashY = this.declareWarButton.getPosY() - 16;
         c.setColor(Ui.dividerColor);
         for (int dx = 0; dx < iw; dx += 14) {
            int segW = Math.min(8, iw - dx);
            ImageManager.getImage(GameImages.pixel).drawScaled(c, ix + dx, dashY, segW, 2);
         }
         c.setColor(Color.WHITE);
      }
      // Прогресс активной операции шпионажа или разведки
      if (espionageActive || intelActive) {
         Widget esp = espionageButton;
         if (esp != null && viewedCountry != null) {
            int barX = esp.getPosX();
            int barY = espionageButton.getPosY() - Ui.scale(22);
            int barH = Ui.scale(10);
            Color barBg = Ui.barBackground;
            Color outline = Ui.outlineColor;
            Ui.drawRoundRect(barX, barY, iw, barH, Ui.scale(2), barBg, outline, c);
            int progress = intelProgress;
            int fill = (int) (progress / 100.0F * iw);
            if (fill > 0) {
               c.setColor(progress >= 100 ? Ui.actionColor : Ui.valueColor);
               ImageManager.getImage(GameImages.pixel).drawScaled(c, Ui.scale(2) + barX, Ui.scale(2) + barY, fill - Ui.scale(4), barH - Ui.scale(4));
               c.setColor(Color.WHITE);
            }
            boolean intel = intelActive;
            String progressKey;
            if (intel) {
               progressKey = "dip_intel_progress";
            } else {
               progressKey = "dip_sabotage_progress";
            }
            String labelKey;
            if (intel) {
               labelKey = "dip_intel_label";
            } else {
               labelKey = "dip_sabotage_label";
            }
            String progressText = LanguageManager.getString(labelKey) + intelProgress + "%";
            if (LanguageManager.hasString(progressKey)) {
               progressText = LanguageManager.formatString(progressKey, intelProgress);
            }
            Ui.font.getData().setScale(0.7F);
            GlyphLayout layout2 = Ui.layout;
            layout2.setText(Ui.font, progressText);
            Ui.font.setColor(textColor);
            Ui.font.draw(c, progressText, barX + iw - layout2.width, barY - Ui.scale(16));
            Ui.font.getData().setScale(1.0F);
            Ui.font.setColor(Color.WHITE);
         }
      }
      // Batched content is flushed before the scissor test is turned off so all of it is clipped.
      c.flush();
      GdxContext.gl.glDisable(3089); // GL_SCISSOR_TEST
      // Боковые кнопки рисуются вне области обрезки
      Widget up = scrollUpWidget;
      if (up != null && up.isVisible()) {
         int wx = scrollUpWidget.getPosX();
         int wy = scrollUpWidget.getPosY();
         int ww = scrollUpWidget.getWidth();
         int wh = scrollUpWidget.height;
         c.setColor(Ui.highlightColor);
         ImageManager.getImage(GameImages.pixel).drawScaled(c, wx, wy, Ui.scale(4) + ww, wh);
         Color outline = Ui.outlineColor;
         c.setColor(outline);
         ImageManager.getImage(GameImages.pixel).drawScaled(c, wx, wy, ww, Ui.scale(2));
         ImageManager.getImage(GameImages.pixel).drawScaled(c, wx, wy, Ui.scale(2), wh);
         ImageManager.getImage(GameImages.pixel).drawScaled(c, wx, wy + wh - Ui.scale(2), ww, Ui.scale(2));
         Color white3 = Color.WHITE;
         c.setColor(white3);
         scrollUpWidget.draw(c, 0, 0);
         int iconId = GameImages.arrowIcon;
         Texture tex = ImageManager.getImage(iconId).getTexture();
         int texW = ImageManager.getImage(iconId).getWidth();
         int texH = ImageManager.getImage(iconId).getHeight();
         float drawW = texW * 0.48F;
         float drawH = texH * 0.48F;
         c.setColor(outline);
         float halfW = drawW / 2.0F;
         float halfH = drawH / 2.0F;
         c.draw(tex, ww / 2.0F + wx - halfW, wh / 2.0F + wy - halfH, halfW, halfH, drawW, drawH, 1.0F, 1.0F, -90.0F, 0, 0, texW, texH, false, true);
         c.setColor(white3);
      }
      Widget down = scrollDownWidget;
      if (down != null && down.isVisible()) {
         int wx = scrollDownWidget.getPosX();
         int wy = scrollDownWidget.getPosY();
         int ww = scrollDownWidget.getWidth();
         int wh = scrollDownWidget.height;
         c.setColor(Ui.highlightColor);
         ImageManager.getImage(GameImages.pixel).drawScaled(c, wx, wy, Ui.scale(4) + ww, wh);
         Color outline = Ui.outlineColor;
         c.setColor(outline);
         ImageManager.getImage(GameImages.pixel).drawScaled(c, wx, wy, ww, Ui.scale(2));
         ImageManager.getImage(GameImages.pixel).drawScaled(c, wx, wy, Ui.scale(2), wh);
         ImageManager.getImage(GameImages.pixel).drawScaled(c, wx, wy + wh - Ui.scale(2), ww, Ui.scale(2));
         Color white3 = Color.WHITE;
         c.setColor(white3);
         scrollDownWidget.draw(c, 0, 0);
         // Centred icon at 48% of its texture size, drawn flipped vertically like the other side
         // icons.
         int iconId = GameImages.infantryIcon;
         Texture tex = ImageManager.getImage(iconId).getTexture();
         int texW = ImageManager.getImage(iconId).getWidth();
         int texH = ImageManager.getImage(iconId).getHeight();
         float drawW = texW * 0.48F;
         float drawH = texH * 0.48F;
         c.setColor(outline);
         c.draw(tex, ww / 2.0F + wx - drawW / 2.0F, wh / 2.0F + wy - drawH / 2.0F, drawW, drawH, 0, 0, texW, texH, false, true);
         c.setColor(white3);
      }
      Widget sideA = sideWidgetA;
      if (sideA != null && sideA.isVisible()) {
         int wx = sideWidgetA.getPosX();
         int wy = sideWidgetA.getPosY();
         int ww = sideWidgetA.getWidth();
         int wh = sideWidgetA.height;
         c.setColor(Ui.highlightColor);
         ImageManager.getImage(GameImages.pixel).drawScaled(c, wx, wy, Ui.scale(4) + ww, wh);
         Color outline = Ui.outlineColor;
         c.setColor(outline);
         ImageManager.getImage(GameImages.pixel).drawScaled(c, wx, wy, ww, Ui.scale(2));
         ImageManager.getImage(GameImages.pixel).drawScaled(c, wx, wy, Ui.scale(2), wh);
         ImageManager.getImage(GameImages.pixel).drawScaled(c, wx, wy + wh - Ui.scale(2), ww, Ui.scale(2));
         Color white3 = Color.WHITE;
         c.setColor(white3);
         sideWidgetA.draw(c, 0, 0);
         int iconId = GameImages.formableIcon;
         Texture tex = ImageManager.getImage(iconId).getTexture();
         int texW = ImageManager.getImage(iconId).getWidth();
         int texH = ImageManager.getImage(iconId).getHeight();
         float drawW = texW * 0.48F;
         float drawH = texH * 0.48F;
         c.setColor(outline);
         c.draw(tex, ww / 2.0F + wx - drawW / 2.0F, wh / 2.0F + wy - drawH / 2.0F, drawW, drawH, 0, 0, texW, texH, false, true);
         c.setColor(white3);
      }
      Widget sideB = sideWidgetB;
      if (sideB != null && sideB.isVisible()) {
         int wx = sideWidgetB.getPosX();
         int wy = sideWidgetB.getPosY();
         int ww = sideWidgetB.getWidth();
         int wh = sideWidgetB.height;
         c.setColor(Ui.highlightColor);
         ImageManager.getImage(GameImages.pixel).drawScaled(c, wx, wy, Ui.scale(4) + ww, wh);
         Color outline = Ui.outlineColor;
         c.setColor(outline);
         ImageManager.getImage(GameImages.pixel).drawScaled(c, wx, wy, ww, Ui.scale(2));
         ImageManager.getImage(GameImages.pixel).drawScaled(c, wx, wy, Ui.scale(2), wh);
         ImageManager.getImage(GameImages.pixel).drawScaled(c, wx, wy + wh - Ui.scale(2), ww, Ui.scale(2));
         Color white3 = Color.WHITE;
         c.setColor(white3);
         sideWidgetB.draw(c, 0, 0);
         // This icon is drawn at 30% of its texture size instead of 48%.
         int iconId = GameImages.menuIcon;
         Texture tex = ImageManager.getImage(iconId).getTexture();
         int texW = ImageManager.getImage(iconId).getWidth();
         int texH = ImageManager.getImage(iconId).getHeight();
         float drawW = texW * 0.3F;
         float drawH = texH * 0.3F;
         c.setColor(outline);
         c.draw(tex, ww / 2.0F + wx - drawW / 2.0F, wh / 2.0F + wy - drawH / 2.0F, drawW, drawH, 0, 0, texW, texH, false, true);
         c.setColor(white3);
      }
      // Полоса прокрутки
      if (scrollRange > 0.0F) {
         int trackX = panelRight - Ui.scale(6);
         int trackH = clipH - Ui.scale(4);
         float scroll = contentScroll;
         float range = scrollRange;
         int thumbH = Math.max(Ui.scale(20), (int) (trackH * (clipHf / (clipHf + range))));
         int thumbY = Ui.scale(2) + headerBottom + (int) ((trackH - thumbH) * (scroll / range));
         Ui.fillRect(c, trackX, Ui.scale(2) + headerBottom, Ui.scale(4), trackH, Ui.dividerColor);
         Ui.fillRect(c, trackX, thumbY, Ui.scale(4), thumbH, Ui.scrollThumbColor);
      }
      // The tooltip is drawn last so it overlays everything, then cleared so the next frame's
      // hover tests start fresh.
      String tip = tooltipText;
      if (tip != null) {
         Tooltip.showTooltip(c, tip);
         tooltipText = null;
      }
   }

   @Override
   public final int getHeight() {
      if (collapsed) {
         return Ui.scale(32) * 2 + Ui.scale(44);
      }
      int available = Ui.screenHeight - posY - Ui.scale(20);
      int minHeight = Ui.scale(300);
      int content = contentBottom;
      int maxHeight = Math.max(minHeight, available);
      scrollRange = Math.max(0, content - maxHeight);
      return Math.min(content, maxHeight);
   }

   @Override
   public final boolean contains2(int x, int y) {
      if (!visible) {
         return false;
      }
      if (super.contains2(x, y)) {
         return true;
      }
      LabeledButton up = scrollUpWidget;
      if (up != null && up.visible) {
         int wx = up.posX;
         int wy = up.posY;
         int ww = up.width;
         int wh = up.height;
         if (x >= wx && x <= wx + ww && y >= wy && y <= wy + wh) {
            return true;
         }
      }
      LabeledButton down = scrollDownWidget;
      if (down != null && down.visible) {
         int wx = down.posX;
         int wy = down.posY;
         int ww = down.width;
         int wh = down.height;
         if (x >= wx && x <= wx + ww && y >= wy && y <= wy + wh) {
            return true;
         }
      }
      LabeledButton sideA = sideWidgetA;
      if (sideA != null && sideA.visible) {
         int wx = sideA.posX;
         int wy = sideA.posY;
         int ww = sideA.width;
         int wh = sideA.height;
         if (x >= wx && x <= wx + ww && y >= wy && y <= wy + wh) {
            return true;
         }
      }
      LabeledButton sideB = sideWidgetB;
      if (sideB != null && sideB.visible) {
         int wx = sideB.posX;
         int wy = sideB.posY;
         int ww = sideB.width;
         int wh = sideB.height;
         if (x >= wx && x <= wx + ww && y >= wy && y <= wy + wh) {
            return true;
         }
      }
      return false;
   }

   // Прокрутка колёсиком мыши над панелью
   @Override
   public final boolean tick(float amount) {
      if (visible && !collapsed && !(scrollRange <= 0.0F)) {
         float mouseScaleX = (float) GdxContext.graphics.getWidth() / Ui.screenWidth;
         float mouseScaleY = (float) GdxContext.graphics.getHeight() / Ui.screenHeight;
         int mouseX = (int) (GdxContext.input.getX() / mouseScaleX);
         int mouseY = (int) (GdxContext.input.getY() / mouseScaleY);
         int px = posX;
         if (mouseX >= px && mouseX <= px + width) {
            int py = posY;
            if (mouseY >= py && mouseY <= getHeight() + py) {
               float old = contentScroll;
               contentScroll = amount * 120.0F + old;
               contentScroll = MathUtils.clamp(contentScroll, 0.0F, scrollRange);
               float moved = contentScroll - old;
               if (moved != 0.0F) {
                  moveChildren(0, (int) -moved);
               }
               scrollVelocity = 0.0F;
               return true;
            }
         }
      }
      return false;
   }

   @Override
   public final void setVisible(boolean shown) {
      super.setVisible(shown);
      if (!shown) {
         if (parentPanel != null) {
            parentPanel.setVisible(false);
         }
         GovernmentScreen popup = GovernmentScreen.getInstance();
         if (popup != null) {
            popup.setVisible(false);
         }
      }
   }

   @Override
   public final void moveChildren(int dx, int dy) {
      super.moveChildren(dx, dy);
      if (nuclearRowY > 0) {
         nuclearRowY = nuclearRowY + dy;
      }
      if (armyRowYValue > 0) {
         armyRowYValue = armyRowYValue + dy;
      }
      if (militaryRowY > 0) {
         militaryRowY = militaryRowY + dy;
      }
      // Боковые кнопки не прокручиваются вместе с содержимым
      if (scrollUpWidget != null) {
         scrollUpWidget.posX = posX - scrollUpWidget.width;
         scrollUpWidget.posY = Ui.scale(80) + posY;
      }
      if (scrollDownWidget != null) {
         scrollDownWidget.posX = posX - scrollDownWidget.width;
         int firstY = Ui.scale(80) + posY;
         int secondY = Ui.scale(56) + firstY;
         scrollDownWidget.posY = Ui.scale(16) + secondY;
      }
      if (sideWidgetA != null) {
         sideWidgetA.posX = posX - sideWidgetA.width;
         int firstY = Ui.scale(80) + posY;
         sideWidgetA.posY = (Ui.scale(16) + Ui.scale(56)) * 2 + firstY;
      }
      if (sideWidgetB != null) {
         sideWidgetB.posX = posX - sideWidgetB.width;
         int firstY = Ui.scale(80) + posY;
         sideWidgetB.posY = (Ui.scale(16) + Ui.scale(56)) * 3 + firstY;
      }
   }

   // Увеличивает прогресс операции; true, когда достигнуто 100%
   public final boolean addIntelProgress(int amount) {
      return (intelProgress = Math.min(100, intelProgress + amount)) >= 100;
   }

   // Панель данных разведки под кнопкой разведки
   public final void drawIntelPanel(com.badlogic.gdx.graphics.g2d.SpriteBatch c, int panelX, int panelW, int pad) {
      Widget intel = intelButton;
      int intelBottom = intel.posY + intel.height;
      int top = Ui.scale(12) + intelBottom;
      int boxW = panelW - pad * 2;
      int boxX = panelX + pad;
      Country player = GameManager.getInstance().playerCountry;
      float accuracy = viewedCountry.getEspionageLevelFrom(player.getName());
      int lineH = Ui.scale(20);
      int headH = Ui.scale(28);
      int contentH = lineH * 8 + (Ui.scale(32) + headH);
      int boxH = Ui.scale(16) + contentH;
      Color boxBg = new Color(0.92F, 0.88F, 0.82F, 1.0F);
      Color outline = Ui.outlineColor;
      Ui.drawRoundRect(boxX, top, boxW, boxH, Ui.scale(2), boxBg, outline, c);
      int headerBarH = Ui.scale(28);
      Color headerBg = Ui.buttonColor;
      Ui.drawRoundRect(boxX, top, boxW, headerBarH, Ui.scale(1), headerBg, outline, c);
      Ui.font.getData().setScale(0.8F, 0.8F);
      String header = LanguageManager.getString("dip_intel_tt") + " (" + (int) accuracy + "%)";
      int centerX = boxW / 2 + boxX;
      int headerY = Ui.scale(14) + top;
      Color textColor = accentColor;
      Ui.drawCenteredText(c, header, centerX, headerY, textColor);
      Ui.font.getData().setScale(1.0F, 1.0F);
      int sectionY = Ui.scale(32) + top;
      Ui.font.getData().setScale(0.85F, 0.85F);
      String economyLabel = LanguageManager.getString("ingame_top_res_economy");
      int labelX = Ui.scale(8) + boxX;
      Color dimColor = dimTextColor;
      Ui.drawText(c, economyLabel, labelX, sectionY, dimColor);
      Ui.font.getData().setScale(1.0F, 1.0F);
      int workersY = sectionY + lineH;
      Ui.font.getData().setScale(0.8F, 0.8F);
      String workersValue = formatIntelValue(viewedCountry.getWorkersCount(), accuracy);
      Ui.drawText(c, "- " + LanguageManager.getString("dip_workers") + ":", Ui.scale(8) + boxX, workersY, textColor);
      GlyphLayout layout = Ui.layout;
      layout.setText(Ui.font, workersValue);
      int boxRight = boxW + boxX;
      Ui.drawText(c, workersValue, boxRight - (int) layout.width - Ui.scale(8), workersY, textColor);
      int taxY = workersY + lineH;
      float workers = viewedCountry.getWorkersCount();
      Country vc = viewedCountry;
      // Tax income is estimated as workers × actual taxation × 1e-5, so 1,000,000 workers at 20
      // give 200; production is last gross gold minus that, floored at 0.
      long taxes = (long) (workers * vc.actualTaxation * 1e-05F);
      long production = Math.max(0L, vc.lastGrossGold - taxes);
      String taxValue = formatIntelValue(taxes, accuracy);
      Ui.drawText(c, "- " + LanguageManager.getString("dip_taxation") + ":", Ui.scale(8) + boxX, taxY, textColor);
      layout.setText(Ui.font, taxValue);
      Ui.drawText(c, taxValue, boxRight - (int) layout.width - Ui.scale(8), taxY, textColor);
      int productionY = taxY + lineH;
      String productionValue = formatIntelValue(production, accuracy);
      Ui.drawText(c, "- " + LanguageManager.getString("dip_production_label") + ":", Ui.scale(8) + boxX, productionY, textColor);
      layout.setText(Ui.font, productionValue);
      Ui.drawText(c, productionValue, boxRight - (int) layout.width - Ui.scale(8), productionY, textColor);
      int armyY = Ui.scale(8) + lineH + productionY;
      Ui.font.getData().setScale(0.85F, 0.85F);
      Ui.drawText(c, LanguageManager.getString("dip_army"), Ui.scale(8) + boxX, armyY, dimColor);
      Ui.font.getData().setScale(1.0F, 1.0F);
      int totalY = armyY + lineH;
      Ui.font.getData().setScale(0.8F, 0.8F);
      String totalValue = formatIntelValue(viewedCountry.getMilitaryCount(), accuracy);
      Ui.drawText(c, "- " + LanguageManager.getString("dip_total_army") + ":", Ui.scale(8) + boxX, totalY, textColor);
      layout.setText(Ui.font, totalValue);
      Ui.drawText(c, totalValue, boxRight - (int) layout.width - Ui.scale(8), totalY, textColor);
      int infantryY = totalY + lineH;
      // Unit counts are read as resources under fixed keys, so they show whatever the country
      // stores under those names.
      String infantryValue = formatIntelValue(viewedCountry.getResourceAmount("infantry"), accuracy);
      Ui.drawText(c, LanguageManager.getString("dip_intel_infantry"), Ui.scale(8) + boxX, infantryY, textColor);
      layout.setText(Ui.font, infantryValue);
      Ui.drawText(c, infantryValue, boxRight - (int) layout.width - Ui.scale(8), infantryY, textColor);
      int artilleryY = infantryY + lineH;
      String artilleryValue = formatIntelValue(viewedCountry.getResourceAmount("artillery"), accuracy);
      Ui.drawText(c, LanguageManager.getString("dip_intel_artillery"), Ui.scale(8) + boxX, artilleryY, textColor);
      layout.setText(Ui.font, artilleryValue);
      Ui.drawText(c, artilleryValue, boxRight - (int) layout.width - Ui.scale(8), artilleryY, textColor);
      int tanksY = artilleryY + lineH;
      String tanksValue = formatIntelValue(viewedCountry.getResourceAmount("tanks"), accuracy);
      Ui.drawText(c, LanguageManager.getString("dip_intel_tanks"), Ui.scale(8) + boxX, tanksY, textColor);
      layout.setText(Ui.font, tanksValue);
      Ui.drawText(c, tanksValue, boxRight - (int) layout.width - Ui.scale(8), tanksY, textColor);
      Ui.font.getData().setScale(1.0F, 1.0F);
   }

   // Панель дарения ресурсов под кнопкой поддержки
   public final void drawGiftPanel(com.badlogic.gdx.graphics.g2d.SpriteBatch c, int panelX, int panelW, int pad) {
      Widget support = supportButton;
      int supportBottom = support.posY + support.height;
      int top = Ui.scale(12) + supportBottom;
      int boxW = panelW - pad * 2;
      int boxX = panelX + pad;
      int arrowW = Ui.scale(36);
      int arrowH = Ui.scale(36);
      int boxRight = boxX + boxW;
      int nextX = boxRight - arrowW;
      // The hover state here reads MiscUtils directly; the rest of the panel converts GdxContext
      // input coordinates.
      int mouseX = MiscUtils.count;
      int mouseY = MiscUtils.limit;
      boolean prevHover = mouseX >= boxX && mouseX <= boxX + arrowW && mouseY >= top && mouseY <= top + arrowH;
      boolean nextHover = mouseX >= nextX && mouseX <= nextX + arrowW && mouseY >= top && mouseY <= top + arrowH;
      Color buttonBg = Ui.buttonColor;
      Color outline = Ui.outlineColor;
      Ui.drawRoundRect(boxX, top, arrowW, arrowH, Ui.scale(2), buttonBg, outline, c);
      if (prevHover) {
         c.setColor(0.0F, 0.0F, 0.0F, 0.15F);
         ImageManager.getImage(GameImages.pixel).drawScaled(c, Ui.scale(2) + boxX, Ui.scale(2) + top, arrowW - Ui.scale(4), arrowH - Ui.scale(4));
         c.setColor(1.0F, 1.0F, 1.0F, 1.0F);
      }
      int halfArrow = arrowW / 2;
      int rowCenter = arrowH / 2 + top;
      Color textColor = accentColor;
      Ui.drawCenteredText(c, "<", boxX + halfArrow, rowCenter, textColor);
      Ui.drawRoundRect(nextX, top, arrowW, arrowH, Ui.scale(2), buttonBg, outline, c);
      if (nextHover) {
         c.setColor(0.0F, 0.0F, 0.0F, 0.15F);
         ImageManager.getImage(GameImages.pixel).drawScaled(c, Ui.scale(2) + nextX, Ui.scale(2) + top, arrowW - Ui.scale(4), arrowH - Ui.scale(4));
         c.setColor(1.0F, 1.0F, 1.0F, 1.0F);
      }
      Ui.drawCenteredText(c, ">", nextX + halfArrow, rowCenter, textColor);
      long available = getGiftAmount();
      // Amount offered is the truncated percentage of the player's stock, so 25% of 1000 gold
      // shows "= 250"; with 0% the "= amount" part is left out of the summary.
      long amount = (long) (giftPercent / 100.0 * available);
      int idx = selectedResourceIndex;
      String resName;
      if (idx >= 0 && idx < resourceLabelKeys.length) {
         resName = LanguageManager.getString(resourceLabelKeys[idx]);
      } else {
         resName = "?";
      }
      String base = resName + ": " + Ui.formatNumber(available) + " (" + giftPercent + "%";
      String summary = (giftPercent > 0 ? base + " = " + Ui.formatNumber(amount) : base) + ")";
      int labelX = arrowW + boxX + Ui.scale(8);
      int labelW = nextX - labelX - Ui.scale(8);
      Color labelBg = new Color(0.92F, 0.88F, 0.82F, 1.0F);
      Ui.drawRoundRect(labelX, top, labelW, arrowH, Ui.scale(1), labelBg, outline, c);
      Ui.font.getData().setScale(0.8F, 0.8F);
      Ui.drawCenteredText(c, summary, labelW / 2 + labelX, rowCenter, textColor);
      Ui.font.getData().setScale(1.0F, 1.0F);

      // Ползунок процента
      int sliderY = Ui.scale(12) + (top + arrowH);
      int sliderH = Ui.scale(16);
      Ui.font.getData().setScale(0.8F, 0.8F);
      String pctText = giftPercent + "%";
      GlyphLayout layout = Ui.layout;
      layout.setText(Ui.font, pctText);
      int pctTextW = (int) layout.width;
      int pctBlock = Ui.scale(8) + pctTextW;
      // The percent label sits left of the bar; its measured width moves the bar, which
      // getGiftSliderBounds reproduces for hit testing.
      Ui.drawText(c, pctText, boxX, sliderH / 2 + sliderY - Ui.scale(2), textColor);
      int barX = Ui.scale(4) + (boxX + pctBlock);
      int barW = boxW - pctBlock - Ui.scale(8);
      int pct = giftPercent;
      Color barBg = Ui.barBackground;
      Ui.drawRoundRect(barX, sliderY, barW, sliderH, Ui.scale(1), barBg, outline, c);
      float barWf = barW;
      int clamped = Math.min(100, pct);
      boolean sendHover = false;
      int fill = (int) (Math.max(0, clamped) / 100.0F * barWf);
      if (fill > 0) {
         c.setColor(greenBarColor);
         ImageManager.getImage(GameImages.pixel).drawScaled(c, Ui.scale(1) + barX, Ui.scale(1) + sliderY, fill - Ui.scale(2), sliderH - Ui.scale(2));
         c.setColor(Color.WHITE);
      }
      int handleW = Ui.scale(10);
      int handleH = Ui.scale(20);
      // The handle is centred on the clamped percentage position along the bar.
      int handleX = barX + (int) (Math.max(0, Math.min(100, pct)) / 100.0F * barWf) - handleW / 2;
      int handleY = sliderY - (handleH - sliderH) / 2;
      Color handleBg = Color.valueOf("e6dbd1ff");
      Ui.drawRoundRect(handleX, handleY, handleW, handleH, Ui.scale(1), handleBg, outline, c);
      Ui.font.getData().setScale(1.0F, 1.0F);

      // Кнопка отправки
      int sendY = sliderY + sliderH + Ui.scale(16);
      int sendH = Ui.scale(44);
      // The button looks enabled under the same percent and amount checks touchDown2 applies; war
      // status is checked only when the button is pressed.
      boolean canSend = giftPercent > 0 && amount > 0L && selectedCountry != null;
      Color sendBg = canSend ? greenBarColor : DiplomacyPanel.mutedColor;
      Color sendText = canSend ? Color.WHITE : dimTextColor;
      if (canSend && (mouseX >= boxX && mouseX <= boxRight && (mouseY >= sendY && mouseY <= sendY + sendH))) {
         sendHover = true;
      }
      Ui.drawRoundRect(boxX, sendY, boxW, sendH, Ui.scale(2), sendBg, outline, c);
      if (sendHover) {
         c.setColor(0.0F, 0.0F, 0.0F, 0.15F);
         ImageManager.getImage(GameImages.pixel).drawScaled(c, Ui.scale(4) + boxX, Ui.scale(4) + sendY, boxW - Ui.scale(8), sendH - Ui.scale(8));
         // On hover the button is darkened and gets a 2-unit bottom line with each colour channel
         // raised by 1.4 and capped at 1.
         Color glow = new Color(Math.min(sendBg.r * 1.4F, 1.0F), Math.min(sendBg.g * 1.4F, 1.0F),
               Math.min(sendBg.b * 1.4F, 1.0F), 1.0F);
         c.setColor(glow.r, glow.g, glow.b, 1.0F);
         ImageManager.getImage(GameImages.pixel).drawScaled(c, Ui.scale(4) + boxX, sendY + sendH - Ui.scale(3), boxW - Ui.scale(8), Ui.scale(2));
         c.setColor(1.0F, 1.0F, 1.0F, 1.0F);
      }
      Ui.drawCenteredText(c, LanguageManager.getString("dip_send_gift"), boxW / 2 + boxX, sendH / 2 + sendY, sendText);
   }
}
