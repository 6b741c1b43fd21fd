import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

public final class GameCanvas extends Canvas implements Runnable, ScreenLayout {
    static Actor activeDialog = null;
    static Actor menuActor = null;
    static Actor popupActor = null;
    static Actor infoActor = null;
    static Actor overlayActor = null;
    static int pendingValue;
    static int pendingCount;
    static short modeFlags;
    static int frameCounter = 0;
    static Graphics screenGraphics = null;
    static int gold = 0;
    static int textBaseCount = 0;
    static int textCount = 0;
    static short[] layerData = null;
    static short[] layerIndex = null;
    static int lastIndex = -1;
    static int offsetX = 0;
    static int offsetY = 0;
    static byte[] flagBytes = new byte[64];
    static short[] flagValues = new short[64];
    static int[] workTable = new int[448];
    static int pendingIndex = -1;
    static int[] gameVars = new int[190];
    static Unit[] partyUnits = null;
    static Unit[] battleUnits = null;
    static String errorMessage = "";
    static int introImageX = 0;
    static int introImageY = 0;
    static int introState = 0;
    static boolean dirty = false;
    static byte[] workBuffer = new byte[8192];
    static byte[] messageBuffer = new byte[8192];
    static int battleUnitCount;
    static int battleMode = 0;
    static int confirmState = 0;
    static int[] menuSelections = new int[36];
    static int dialogStep = 0;
    static int messageId;
    static boolean purchaseActive = false;
    static Image introImage;
    static Unit introUnit;
    static byte[][] midiData;
    static Player midiPlayer;
    static int currentTrack;
    static int purchaseState;
    static int purchaseItem;
    static String smsText = "";
    static String smsErrorText = "";
    static String smsAddress = "";
    static boolean sendFailed = false;
    static int eventPurchaseId = -1;
    static MenuState productInfo;
    static int[] remainingMessages = {-1, -1, -1, -1, -1, -1, -1, -1, -1};
    static int[] totalMessages = {-1, -1, -1, -1, -1, -1, -1, -1, -1};
    static int[] orderStatus = {-1, -1, -1, -1, -1, -1, -1, -1, -1};
    static int[] orderRetries = {-1, -1, -1, -1, -1, -1, -1, -1, -1};
    static int[] orderMarks = {-1, -1, -1, -1, -1, -1, -1, -1, -1};
    static int[] paidSetup = {-1, -1, -1, -1, -1, -1, -1, -1, -1};
    static int[] freeSetup = {-1, -1, -1, -1, -1, -1, -1, -1, -1};
    static boolean freeSmsMode = false;
    static String descriptionText = "";
    static String unitPriceText = "";
    static String totalPriceText = "";
    static String productCode = "";
    static String[] texts;

    private static void playMidi(int trackId, int loopCount) {
        if (loopCount < 0) loopCount = 100;
        try {
            if (midiPlayer != null) {
                if (midiPlayer.getState() == Player.STARTED) return; // already playing
                stopMusic();
            }
            ByteArrayInputStream stream = new ByteArrayInputStream(midiData[trackId]);
            midiPlayer = Manager.createPlayer(stream, "audio/midi");
            midiPlayer.prefetch();
            midiPlayer.setLoopCount(loopCount);
            midiPlayer.start();
            currentTrack = trackId;
            stream.close();
        } catch (Exception e2) {
            // silently ignore MIDI failures
        }
    }

    /** Reads one sprite set from the stream; returns false when no set is left. */
    private static boolean readSpriteSet(DataInputStream dataInputStream) {
        int i2 = 0;
        try {
            if (dataInputStream.available() <= 0) {
                return false;
            }
            int readValue = readValue(dataInputStream, 3);
            if (readValue == 255) {
                return false;
            }
            int unsignedVarint = 0;
            int readValue2 = readValue(dataInputStream, 4);
            Unit.frameHeaders[readValue] = readShorts(dataInputStream, readValue2 << 2);
            int readValue3 = readValue(dataInputStream, 3);
            Unit.framePartOffsets[readValue] = new short[readValue3 + 1];
            int i3 = 0;
            for (int i4 = 1; i4 <= readValue3; i4++) {
                i3 += readValue(dataInputStream, 3) << 2;
                Unit.framePartOffsets[readValue][i4] = (short) i3;
            }
            Unit.framePartData[readValue] = readShorts(dataInputStream, i3);
            System.gc();
            int readValue4 = readValue(dataInputStream, 3);
            Unit.moduleOffsets[readValue] = new short[readValue4 + 1];
            while (i2 < readValue4) {
                int i5 = i2 + 1;
                unsignedVarint += readValue(dataInputStream, 3);
                Unit.moduleOffsets[readValue][i5] = (short) unsignedVarint;
                i2 = i5;
            }
            Unit.moduleX[readValue] = readBytes(dataInputStream, unsignedVarint);
            Unit.moduleY[readValue] = readBytes(dataInputStream, unsignedVarint);
            Unit.moduleSize[readValue] = readBytes(dataInputStream, unsignedVarint << 1);
            return true;
        } catch (Exception e2) {
            e2.printStackTrace();
            return false;
        }
    }

    /** Draws the scrolling intro image and, once it has stopped, the intro unit. */
    private static void drawLoading(Graphics gfx) {
        fillRect(gfx, 0xFF000000, 0, 0, 240, 320);
        if (introImage != null) {
            gfx.drawImage(introImage, introImageX, introImageY, 0);
        }
        if (introImageY == -237) {
            introUnit.draw(gfx, -120, -177);
        }
    }

    private static void updateIntro() {
        switch (introState) {
            case 0:
                introImageY -= 5;
                if (introImageY < -237) {
                    introImageY = -237;
                    introState = 1;
                    return;
                }
                return;
            case 1:
                introUnit.setAction(0);
                introUnit.idle = false;
                introState = 2;
                return;
            case 2:
                if (!introUnit.actionDone) {
                    introUnit.update();
                    return;
                } else {
                    changeState((byte) 7);
                    introUnit.idle = true;
                    introUnit.setAction(0);
                    introUnit.setAction(1);
                    return;
                }
            default:
                return;
        }
    }

    private static void prepareSms() {
        switch (purchaseItem) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 8:
                productCode = String.valueOf(2);
                break;
            case 7:
                productCode = String.valueOf(4);
                break;
        }

        try {
            productInfo = SmsBilling.createPurchase("570", "004", "00", "000",
                    productCode);
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }

        if (null != productInfo.getSmsText() && null != productInfo.getSmsNumber()) {
            if (paidSetup[purchaseItem] == -1) {
                // 基本数据赋值
                remainingMessages[purchaseItem] = productInfo.getCount();
                totalMessages[purchaseItem] = productInfo.getCount();
                paidSetup[purchaseItem] = 1;
            }
            // 需要缴费的总费用=费用*数量
            totalPriceText = String.valueOf(productInfo.getPrice()
                    * totalMessages[purchaseItem]);
            smsText = productInfo.getSmsText();
            smsAddress = new StringBuffer().append("sms://").append(
                    productInfo.getSmsNumber()).toString();
        }
        // 免费条数，发送的数据的第一条
        if (freeSmsMode) {
            if (freeSetup[purchaseItem] == -1) {
                remainingMessages[purchaseItem] = productInfo.getCount() + 1;
                totalMessages[purchaseItem] = productInfo.getCount() + 1;
                smsText = productInfo.getFreeSmsText();
                smsAddress = new StringBuffer().append("sms://").append(
                        productInfo.getFreeSmsNumber()).toString();
                freeSetup[purchaseItem] = 1;// 是用来标示是否第一次处理，防止处理重复
            }
            // 第一条免费，不计入总费用
            totalPriceText = String.valueOf(productInfo.getPrice()
                    * (totalMessages[purchaseItem] - 1));
        }
        unitPriceText = String.valueOf(productInfo.getPrice());
        descriptionText = productInfo.getDescription();
    }

    private static void handleConfirm() {
        confirmState = 0;
        if (activeDialog == null) {
            // 奖励标志：提升全队属性并恢复
            if (gameVars[8] == 1) {
                gameVars[8] = 0;
                for (int i = 0; i < 6; i++) {
                    Unit unit3 = partyUnits[i];
                    unit3.stats[12] = unit3.stats[12] + 2;
                    unit3.stats[12] = Math.min(unit3.stats[12],
                            gameVars[3] - 1);
                    // 应该在获取最新属性以后再更新数据
                    computeUnitStats(i);
                    unit3.stats[1] = unit3.stats[0];
                    refreshUnit(i, false);
                }
                for (int i = 0; i < battleUnitCount; i++) {
                    if (battleUnits[i].stats[20] == 0) {
                        Unit unit6 = battleUnits[i];
                        resetAnimState(unit6);
                        unit6.setAction(0);
                        unit6.idle = true;
                    }
                }
                saveProgress();
                setMode(12);
                activeDialog = Actor.create();
                activeDialog.setType(19);
                activeDialog.modal = true;
                activeDialog.open();
                dialogStep = 0;
                messageId = 1110;
                setMode(13);
                return;
            }
            battleMode = 1;
            prepareBattle();
            setMode(4);
            confirmState = 255;
            return;
        }
        activeDialog.advance();
    }

    private static void handleCancel() {
        confirmState = 0;
        if (activeDialog == null) {
            setMode(4);
            return;
        }
        activeDialog.advance();
    }

    static void drawPurchasePanel(Graphics gfx, Actor actor) {
        drawFramedPanel(gfx, 0xFF0E7A90, false, 0, 0, 240, 320, 209, 209, 209, 209,
                212, 210);
        switch (purchaseState) {
            case 0:// 点击点播前的界面
                drawWrappedText(gfx, actor.textId + 18, 10,
                        10, 0, 0xFFFFFFFF, 0xFF000000, 12,
                        0);
                if (totalMessages[purchaseItem] > 0) {
                    drawWrappedString(gfx,
                            new StringBuffer().append("信息费").append(
                                    unitPriceText).append("元/条，共").append(
                                    totalMessages[purchaseItem]).append("条，合计").append(
                                    totalPriceText).append("元，不含通信费。点击“点播”开始享受服务，返回则不扣费。")
                                    .toString(), 10, 120,
                            0, 0xFFFFFFFF, 0xFF000000, 12,
                            0);
                    drawOutlinedString(screenGraphics, "客服电话:010-55550100", 10,
                            220, 0, 0xFFFFFFFF, 0xFF000000);
                }
                if (freeSetup[purchaseItem] == 1) {
                    drawWrappedString(gfx,
                            new StringBuffer().append("已发送").append(
                                    totalMessages[purchaseItem] - remainingMessages[purchaseItem])
                                    .append("条，需再发送").append(
                                            remainingMessages[purchaseItem]).append(
                                            "条,第一条免费短信是用来接受免费游戏信息.").toString(),
                            120, 250, 17, 0xFFFFDD12, 0xFF000000,
                            12, 0);
                } else {
                    drawWrappedString(gfx,
                            new StringBuffer().append("已发送").append(
                                    totalMessages[purchaseItem] - remainingMessages[purchaseItem])
                                    .append("条，需再发送").append(
                                            remainingMessages[purchaseItem]).append("条")
                                    .toString(), 120, 250, 17,
                            0xFFFFDD12, 0xFF000000, 12, 0);
                }
                drawHudFrame(gfx, 1116, 1063,
                        0xFFFFFFFF, 0xFF000000);
                return;
            case 1:// 点击点播后的确认界面
                if (freeSetup[purchaseItem] == 1) {
                    drawWrappedString(gfx,
                            new StringBuffer().append(descriptionText).append("本条信息免费").toString(),
                            10, 10, 0, 0xFFFFFFFF,
                            0xFF000000, 12, 0);
                    drawWrappedString(gfx,
                            new StringBuffer().append("已发送").append(
                                    totalMessages[purchaseItem] - remainingMessages[purchaseItem])
                                    .append("条，需再发送").append(
                                            remainingMessages[purchaseItem]).append(
                                            "条,第一条免费短信是用来接受免费游戏信息.").toString(),
                            120, 250, 17, 0xFFFFDD12, 0xFF000000,
                            12, 0);
                } else {
                    drawWrappedString(gfx, descriptionText, 10, 10,
                            0, 0xFFFFFFFF, 0xFF000000,
                            12, 0);
                    drawWrappedString(gfx,
                            new StringBuffer().append("已发送").append(
                                    totalMessages[purchaseItem] - remainingMessages[purchaseItem])
                                    .append("条，需再发送").append(
                                            remainingMessages[purchaseItem]).append("条")
                                    .toString(), 120, 250, 17,
                            0xFFFFDD12, 0xFF000000, 12, 0);
                }
                drawHudFrame(gfx, 1115, 1063,
                        0xFFFFFFFF, 0xFF000000);
                return;
            case 2:
                drawWrappedText(gfx, 1062, 120, 120,
                        17, 0xFFFFFFFF, 0xFF000000, 12,
                        0);
                drawOutlinedText(gfx, 1063, 236, ScreenLayout.footerY, 24,
                        0xF7F090, 0x9C290A);
                return;
            case 3:
            case 4:// 发送短信
                drawOutlinedText(gfx, 1051, 120, 160,
                        65, 0xF7F090, 0x9C290A);
                return;
            case 5:// 订购完成
                drawOutlinedText(gfx, 1052, 120, 120,
                        65, 0xF7F090, 0x9C290A);
                if (purchaseItem == 6 || purchaseItem == 7) {
                    drawWrappedText(gfx, 1054, 120, 160,
                            65, 0xFFFFFFFF, 0xFF000000,
                            12, 0);
                }
                drawOutlinedText(gfx, 1063, 236, ScreenLayout.footerY, 24,
                        0xF7F090, 0x9C290A);
                return;
            case 6:// 短信发送失败
                drawOutlinedText(gfx, 1053, 115, 155,
                        65, 0xF7F090, 0x9C290A);
                drawOutlinedText(gfx, 1063, 236, ScreenLayout.footerY, 24,
                        0xF7F090, 0x9C290A);
                return;
            default:
                return;
        }
    }

    /** Draws the item list of the purchase menu; menuSelections[31] is the highlighted item. */
    static void drawMenuPanel2(Graphics gfx, Actor actor) {
        drawFramedPanel(gfx, 0x24A5A1, false, 32, 74,
                176, 173,
                218, 218, 218, 218, 220, 219);
        for (int i = 0; i < 4; i++) {
            drawFramedPanel(gfx, 0xFF0E7A90, false, 40,
                    84 + i * 24, 80, 22,
                    209, 209, 209, 209, 212, 210);
            int textColor = menuSelections[31] < 4 && i == menuSelections[31] ? 0xFFFFDD12
                    : 0xFFFFFFFF;
            int outlineColor = 0xFF000000;
            drawOutlinedText(gfx, 1018 + i, 80, 86 + i * 24,
                    17, textColor, outlineColor);
        }
        for (int i = 0; i < 3; i++) {
            drawFramedPanel(gfx, 0xFF0E7A90, false, 120,
                    84 + i * 24, 80, 22,
                    209, 209, 209, 209, 212, 210);
            int textColor = menuSelections[31] >= 3 && menuSelections[31] < 7
                    && i == menuSelections[31] - 4 ? 0xFFFFDD12 : 0xFFFFFFFF;
            int outlineColor = 0xFF000000;
            drawOutlinedText(gfx, 1022 + i, 160, 86 + i * 24,
                    17, textColor, outlineColor);
        }
        drawWrappedText(gfx, 1027 + menuSelections[31], 120,
                178, 17, 0xFFFFDD12, 0xFF000000, 9, 3);
        drawFramedPanel(gfx, 0x0D7A8F, false, 32, 245,
                176, 25, 214, 214, 214, 214, 216,
                219);
        drawArrows(gfx, actor, 45, 249);
    }

    static void updateMenu(Actor actor) {
        int count = actor.itemCount;
        int selection = navigateSelection(actor.selectionSlot, count, isKeyPressed(actor.keyCodes[0]),
                isKeyPressed(actor.keyCodes[1]), isKeyPressed(actor.keyCodes[2]), actor.navMode);
        if (isKeyPressed(1032)) {
            menuSelections[actor.selectionSlot] = (selection + count - 4) % count;
        } else if (isKeyPressed(4112)) {
            menuSelections[actor.selectionSlot] = (selection + count - 3) % count;
        }
        if (isKeyPressed(524288)) {
            actor.back();
            return;
        }
        if (isKeyPressed(264224)) {
            switch (menuSelections[31]) {
                case 0:// 点播1
                    purchaseItem = 0;
                    checkItemReady(actor, gameVars[0], 2);
                    break;
                case 1:// 点播2
                    purchaseItem = 1;
                    checkItemReady(actor, gameVars[1], 1);
                    break;
                case 2:// 点播3
                    purchaseItem = 2;
                    checkItemReady(actor, gameVars[2], 1);
                    break;
                case 3:// 点播4
                    purchaseItem = 3;
                    checkItemReady(actor, gameVars[3], 45);
                    break;
                case 4:// 点播5
                    purchaseItem = 4;
                    checkItemReady(actor, gameVars[4], 4);
                    break;
                case 5:// 点播6
                    purchaseItem = 5;
                    checkItemReady(actor, gameVars[5], 1);
                    break;
                case 6:// 点播7
                    purchaseItem = 6;
                    checkItemReady(actor, gameVars[6], -1);
                    break;
            }
            prepareSms();
        }
    }

    static void updateSms(Actor actor) {
        switch (purchaseState) {
            case 0:
                if (isKeyPressed(262144)) {
                    purchaseState = 1;
                    purchaseActive = true;
                    return;
                }
                if (isKeyPressed(524288)) {
                    if (sendFailed) {
                        sendFailed = false;
                        purchaseState = 2;
                    } else {// 直接点播回来
                        actor.back();
                        actor.active = false;
                        saveProgress();
                        purchaseActive = false;
                        dirty = true;
                    }
                    if (eventPurchaseId != -1) {
                        eventPurchaseId = -1;
                    }
                    if (freeSmsMode) {
                        freeSmsMode = false;
                    }
                    if (freeSetup[purchaseItem] == 1)// 退出免费游戏短信，此状态置回
                    {
                        freeSetup[purchaseItem] = -1;
                        return;
                    }
                }
                return;
            case 1:
                if (isKeyPressed(262144)) {// 同意，开始执行发送短信过程
                    purchaseState = 3;
                    purchaseActive = true;
                    return;
                }
                if (isKeyPressed(524288)) {
                    purchaseState = 0;
                    purchaseActive = true;
                    return;
                }
                return;
            case 2: //指令返回
                if (isKeyPressed(524288)) {
                    actor.back();
                    actor.active = false;
                    saveProgress();
                    purchaseActive = false;
                    dirty = true;
                    purchaseState = 0;
                    return;
                }
                return;
            case 3:
                purchaseState = 4;
                purchaseActive = true;
                return;
            case 4: //发送短信
                try {
                    MessageConnection messageConnection = (MessageConnection) Connector
                            .open(smsAddress);
                    TextMessage textMessage = (TextMessage) messageConnection
                            .newMessage("text");
                    textMessage.setPayloadText(smsText);
                    messageConnection.send(textMessage);
                    messageConnection.close();
                    purchaseActive = true;
                    remainingMessages[purchaseItem]--;
                    if (null != productInfo.getSmsText()
                            && null != productInfo.getSmsNumber()) {
                        smsText = productInfo.getSmsText();
                        smsAddress = new StringBuffer().append("sms://")
                                .append(productInfo.getSmsNumber()).toString();
                        paidSetup[purchaseItem] = 1;
                    }
                    if (freeSmsMode)// 清免费游戏短信
                    {
                        freeSetup[purchaseItem] = 0;
                        freeSmsMode = false;
                    }
                    if (remainingMessages[purchaseItem] <= 0) {
                        purchaseState = 5;
                        resetItemState();
                    } else {
                        purchaseState = 0;// 接着发下一条
                    }
                    saveProgress();
                }
                catch (NumberFormatException e) {
                    purchaseActive = true;
                    if (remainingMessages[purchaseItem] <= 0) {
                        purchaseState = 5;
                        resetItemState();
                    } else {
                        purchaseState = 0;
                        // 接着发下一条
                    }
                    saveProgress();
                }// 异常情况，记录异常提示信息
                catch (Exception e) {
                    smsErrorText = new StringBuffer()
                            .append(smsErrorText)
                            .append(e.getMessage()).append(e.toString())
                            .toString();
                    purchaseState = 6;
                    saveProgress();
                }
                return;
            case 5://短信发送结束
                if (isKeyPressed(524288)) {
                    purchaseState = 0;
                    actor.close();
                    dirty = true;
                    actor.active = false;
                    purchaseActive = false;
                    return;
                }
                return;
            case 6:// 异常退出，按键返回
                if (isKeyPressed(524288)) {
                    purchaseState = 0;
                    actor.close();
                    dirty = true;
                    actor.active = false;
                    purchaseActive = false;
                }
                return;
            default:
                break;
        }
    }

    static void updateTimedPrompt(Actor actor) {
        actor.timer--;
        if (actor.phase == 0) {
            if (isKeyPressed(2080) || actor.timer < 0) {
                if (actor.choice >= 0) {
                    actor.children[0].open();
                    actor.children[0].textId = actor.choice + 1018;
                    purchaseItem = actor.choice;
                    actor.phase = 1;
                    return;
                }
                actor.close();
                actor.active = false;
                return;
            }
            return;
        }
        actor.phase = 0;
        actor.close();
        actor.active = false;
        actor.result = 1;
    }

    private static void checkItemReady(Actor actor, int current,
                                       int owned) {
        if (current != owned) {// 尚未拥有，显示点播说明
            purchaseItem = menuSelections[actor.selectionSlot];
            actor.children[0].open();
            actor.children[0].textId = 1018 + purchaseItem;
            return;
        }
        // 已经拥有
        actor.children[1].open();
        actor.children[1].timer = 20;
        messageId = 1047;
    }

    /** Grants the purchased item and clears its order state. */
    private static void resetItemState() {
        if (purchaseItem == 0) {
            gameVars[0] = 2;
        }
        if (purchaseItem == 1) {
            gameVars[1] = 1;
        }
        if (purchaseItem == 2) {
            gameVars[2] = 1;
            addItem(11, 4, 1);
        }
        if (purchaseItem == 3) {
            gameVars[3] = 45;
        }
        if (purchaseItem == 4) {
            gameVars[4] = 4;
        }
        if (purchaseItem == 5) {
            gameVars[5] = 1;
            addItem(12, 4, 1);
        }
        if (purchaseItem == 6) {
            gold = gold + 5000;
            remainingMessages[purchaseItem] = totalMessages[purchaseItem];
        }
        if (purchaseItem == 7) {
            gameVars[7] = 1;
        }
        if (purchaseItem == 8) {
            gameVars[8] = 1;
            remainingMessages[purchaseItem] = totalMessages[purchaseItem];
        }
        orderStatus[purchaseItem] = -1;
        orderRetries[purchaseItem] = -1;
        orderMarks[purchaseItem] = -1;
        paidSetup[purchaseItem] = -1;
        freeSetup[purchaseItem] = -1;
        freeSmsMode = false;
    }

    /** Writes the game variables and the order arrays into record 1 of the "RPG2" store, from byte 108 on. */
    private static void saveProgress() {
        RecordStore recordStore = null;
        RecordEnumeration recordEnumeration = null;
        int cutVal = 0;
        int recordSize = 1;
        byte[] saveBuf = workBuffer;

        for (int i2 = 0; i2 < saveBuf.length; i2++) {
            saveBuf[i2] = 0;
        }

        try {
            recordStore = RecordStore.openRecordStore("RPG2", true);
            recordEnumeration = recordStore.enumerateRecords(null, null,
                    false);
        } catch (Exception e) {
            e.printStackTrace();
            errorMessage = new StringBuffer().append(errorMessage)
                    .append(e.getMessage()).toString();
        }

        try {
            if (!recordEnumeration.hasNextElement()) {
                recordSize = recordStore.addRecord(saveBuf, 0,
                        saveBuf.length);
            } else {
                saveBuf = recordStore.getRecord(1);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            cutVal = 108;
            for (int i2 = 0; i2 < 16; i2++) {
                writeInt(saveBuf, cutVal, gameVars[0 + i2]);
                cutVal += 4;
            }

            for (int i2 = 0; i2 < 9; i2++) {
                writeUnsignedShort(saveBuf, cutVal, remainingMessages[i2]);
                cutVal += 2;
            }
            for (int i2 = 0; i2 < 9; i2++) {
                writeUnsignedShort(saveBuf, cutVal, totalMessages[i2]);
                cutVal += 2;
            }
            for (int i2 = 0; i2 < 9; i2++) {
                writeUnsignedShort(saveBuf, cutVal, orderStatus[i2]);
                cutVal += 2;
            }
            for (int i2 = 0; i2 < 9; i2++) {
                writeUnsignedShort(saveBuf, cutVal, orderRetries[i2]);
                cutVal += 2;
            }
            for (int i2 = 0; i2 < 9; i2++) {
                writeUnsignedShort(saveBuf, cutVal, orderMarks[i2]);
                cutVal += 2;
            }
            for (int i2 = 0; i2 < 9; i2++) {
                writeUnsignedShort(saveBuf, cutVal, paidSetup[i2]);
                cutVal += 2;
            }
            for (int i2 = 0; i2 < 9; i2++) {
                writeUnsignedShort(saveBuf, cutVal, freeSetup[i2]);
                cutVal += 2;
            }
            recordStore.setRecord(recordSize, saveBuf, 0,
                    saveBuf.length);
            recordEnumeration.destroy();
            recordStore.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
            errorMessage = e.getMessage();
        }
    }

    private static void loadTextTable(DataInputStream dataInputStream) {
        try {
            int messageCount = dataInputStream.readShort();
            // 读完字符串长度表
            dataInputStream.read(workBuffer, 0, messageCount << 1);
            for (int i = 0; i < messageCount; i++) {
                // 拿长度
                short stringLength = readShort(workBuffer, i << 1);
                // 读取单个消息
                dataInputStream.read(messageBuffer, 0, stringLength);
                // 转化为字符串
                texts[textCount] = new String(messageBuffer, 0, stringLength, "UTF-8");
                textCount++;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private static void initTextTable() {
        texts = new String[10240];
        textBaseCount = 0;
        textCount = 0;
    }

    /** Measured width of the message divided by the layout's character width. */
    private static int scaleToScreen(int messageIndex) {
        return measureText(messageIndex) / ScreenLayout.wideCharWidth;
    }

    /** Drops the texts loaded after the base table. */
    private static void resetTextIndex() {
        textCount = textBaseCount;
    }
}
