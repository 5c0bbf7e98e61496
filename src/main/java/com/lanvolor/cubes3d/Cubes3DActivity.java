/*
 * Connects the game's level data to the base activity's hooks for saving, cloud merge, purchases,
 * Play Games and reminders. Save data flows in a loop: writeSave serializes LevelManager's level
 * slots and three ints, readSave parses that same layout into a SaveData, mergeSaves combines two
 * SaveData slot by slot, and applySave writes the result back into LevelManager's static fields.
 * The online-only actions check Connectivity.isOnline() first and call releaseGameResources
 * otherwise. Purchase results are routed by SKU, update LevelManager, save, and then notify the
 * current GameScene. The reminder alarm uses a broadcast PendingIntent whose request code matches
 * the one in the receiver.
 */
package com.lanvolor.cubes3d;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.google.android.gms.games.c;
import com.lanvolor.engine.NamedValue;
import com.lanvolor.engine.SaveData;
import com.lanvolor.engine.PrimitiveHolder;
import com.lanvolor.engine.GameActivity;
import com.lanvolor.audio.SoundManager;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.util.Calendar;

public class Cubes3DActivity extends GameActivity {

    @Override
    public void openMoreGames() {
        if(com.lanvolor.audio.Connectivity.isOnline()){
            Runnable r=new ShowRateDialog(this);
            runOnUiThread(r);
        }else{
            releaseGameResources();
        }
    }

    @Override
    public void submitScores() {
        // Nothing is submitted while gameHelper is disconnected; unlike showLeaderboard, no
        // connection attempt is made here.
        if (gameHelper.isConnected()) {
            submitIncrementalAchievements();
            // SCORING//
            submitScore(com.lanvolor.audio.ResourceUtil.getString2(R.string.leaderboard_id),LevelManager.getTotalScore());
            submitScore(com.lanvolor.audio.ResourceUtil.getString2(R.string.arcade_leaderboard_id),LevelManager.arcadeBestScore);
        }
    }
    /**
     * Walks LevelManager.achievements and submits one count per non-null entry through the games
     * client. The index decides which count is sent. A null array submits nothing.
     */
    final void submitIncrementalAchievements(){
        NamedValue[] achievements=LevelManager.achievements;
        if(achievements==null) return;
        for(int i=0;i<achievements.length;i++){
            NamedValue achievement=achievements[i];
            if(achievement==null) continue;
            // The first nine achievements use the stars of their own range and are skipped when it
            // is zero or less.
            if(i<9){
                int rangeStars=LevelManager.getRangeStars(i);
                if(rangeStars<=0) continue;
                c.g.a(gameHelper.getApiClient(),  achievement.getValue(),rangeStars);
            }else{
                int bestScore=LevelManager.getTotalScore();
                int arcadeBest=LevelManager.arcadeBestScore;
                // Keeps the larger of the two scores. For example, a total of 4000 and an arcade
                // best of 2500 give 4000, which becomes 200 below.
                int best=bestScore>arcadeBest?bestScore:arcadeBest;
                // The rest get 5% of the larger of total score and arcade best score, rounded down;
                // 250 gives 12, and anything under 20 submits nothing.
                best=(int) (best*0.05f);
                if(best>0) c.g.a(gameHelper.getApiClient(), achievement.getValue(),best);
            }
        }
    }
    /**
     * submitScores calls this only after checking gameHelper.isConnected().
     */
    void submitScore(String id, int value){
        c.j.a(gameHelper.getApiClient(), id, value);
    }

    @Override
    protected SaveData mergeSaves(SaveData saveData, SaveData saveData2) {
        // If either side is null or has null levels, the other side is returned unchanged. When
        // both are unusable, saveData2 is returned, and it may be null.
        if(saveData==null || saveData.getLevels()==null)return saveData2;
        if(saveData2==null || saveData2.getLevels()==null)return saveData;
        // The merge always builds 144 slots, matching readSave. If a source array is shorter, the
        // index access in pickBetterSlot throws, the throw is caught there, and that side counts
        // as an empty slot.
        PlayerState[] levels=new PlayerState[144];
        for(int i=0;i<levels.length;i++){
            PlayerState slot=pickBetterSlot(saveData,saveData2,i);
            levels[i]=slot;
        }
        // Each of the three values takes its maximum independently, so the result can mix the two
        // saves. For example, A with arcade 500 and current 3, and B with arcade 300 and current
        // 7, give 500 and 7.
        int arcadeBestScore=saveData.getArcadeBestScore()>saveData2.getArcadeBestScore()?saveData.getArcadeBestScore():saveData2.getArcadeBestScore();
        int currentLevel=saveData.getCurrentLevel()>saveData2.getCurrentLevel()?saveData.getCurrentLevel():saveData2.getCurrentLevel();
        int bestLevel=saveData.getBestLevel()>saveData2.getBestLevel()?saveData.getBestLevel():saveData2.getBestLevel();
        return new SaveData(levels, arcadeBestScore, currentLevel, bestLevel);
    }

    /**
     * Picks one slot from two by a fixed priority: more stars (getByte) wins, then the smaller int
     * wins, then more plays. A slot missing on one side gives the other side, and two missing
     * slots give null. Any throw during the comparisons also yields null.
     */
    private PlayerState pickBetterSlot(SaveData saveData, SaveData saveData2, int i) {
        PlayerState levelA=null;
        try{
            // A failed cast or a null or short array leaves levelA null, so the other save's slot
            // is used.
            levelA=(PlayerState) saveData.getLevels()[i];
        }catch(Throwable e){}
        PlayerState levelB=null;
        try{
            levelB=(PlayerState) saveData2.getLevels()[i];
        }catch(Throwable e){}
        if(levelB==null) return levelA;
        if(levelA==null) return levelB;
        try{
            if(levelA.getByte()>levelB.getByte()) return levelA;
            if(levelA.getByte()<levelB.getByte()) return levelB;

            // The int is the value readSave stores as time, so lower wins here. For example, stars
            // 3 and 3 with times 40 and 35 select levelB.
            if(levelA.getInt()<levelB.getInt()) return levelA;
            if(levelA.getInt()>levelB.getInt()) return levelB;

            if(levelA.getPlayCount()>levelB.getPlayCount()) return levelA;
            if(levelA.getPlayCount()<levelB.getPlayCount()) return levelB;

            // When stars, int and play count are all equal, levelA is kept only if its
            // solution-viewed flag is set; otherwise levelB is returned.
            return levelA.isSolutionViewed()?levelA:levelB;
        }catch(Throwable e){}
        return null;
    }

    @Override
    protected SaveData readSave(InputStream inputStream) throws IOException {
        // Reads exactly what writeSave writes. First comes a short count. Each entry then has a
        // flag byte, and a positive flag is followed by a short slot number, a byte of stars, an
        // int time, a byte play count and a boolean. Three ints come last.
        ObjectInputStream is=new ObjectInputStream(inputStream);
        short size = is.readShort();
        PlayerState[] levels=new PlayerState[144];
        for(int i=0;i<size;i++){
            byte flag=is.readByte();
            // A flag of zero or less marks an empty slot that has no further bytes, matching
            // writeSave's writeByte(0).
            if(flag<=0)continue;
            PlayerState level = new PlayerState();
            short slot = is.readShort();
            level.setShort(slot);
            byte stars = is.readByte();
            level.setByte(stars);
            int time = is.readInt();
            level.setInt(time);
            byte playCount = is.readByte();
            level.setPlayCount(playCount);
            boolean solutionViewed = is.readBoolean();
            level.setSolutionViewed(solutionViewed);

            // Slot numbers are 1-based and must lie in 1..144 to fit this array. For example, slot
            // 1 lands at index 0.
            levels[level.getShort()-1] = level;
        }
        int arcadeBestScore = 0;
        int currentLevel = 0;
        int bestLevel = 0;
        // The three trailing ints are optional. If reading them throws an IOException, such as at
        // the end of the stream, they stay 0 and the levels still load.
        try {
            arcadeBestScore = is.readInt();
            currentLevel = is.readInt();
            bestLevel = is.readInt();
        } catch (IOException e) {}

        is.close();
        return new SaveData(levels, arcadeBestScore, currentLevel, bestLevel);
    }

    @Override
    protected long getLevelTimestamp(int index) {
        return LevelManager.getTotalTimeUpTo(index);
    }

    @Override
    public void logLevelResult(PrimitiveHolder ph) {
        try{
        // Sends two events with the same category and level-based action: one carries the stars
        // byte and the other the int value. Any Throwable is swallowed, so logging never
        // interrupts play.
        tracker.a(new com.google.android.gms.a.g().a("Playing").b("Level Results:"+ph.getShort()).c("Score").a(ph.getByte()).a());
        tracker.a(new com.google.android.gms.a.g().a("Playing").b("Level Results:"+ph.getShort()).c("Time").a(ph.getInt()).a());
        }catch(Throwable e){}
    }

    @Override
    public void logArcadeResult(int level, int score, int timeMillis) {
        try{
        tracker.a(new com.google.android.gms.a.g().a("Playing").b("Arcade Level Results:"+level).c("Score").a(score).a());
        tracker.a(new com.google.android.gms.a.g().a("Playing").b("Arcade Level Results:"+level).c("Time").a(timeMillis).a());
        }catch(Throwable e){}
    }

    @Override
    public void logLevelFailed(int level, boolean timeOver) {
        try{
        // In both cases the event value is the level number itself; only the label text depends on
        // timeOver.
        if(timeOver) tracker.a(new com.google.android.gms.a.g().a("Playing").b("Level failed:"+level).c("Time over").a(level).a());
        else tracker.a(new com.google.android.gms.a.g().a("Playing").b("Level failed:"+level).c("No rockets left").a(level).a());
        }catch(Throwable e){}
    }

    @Override
    public void cancelReminder() {
        try{
        Intent notificationIntent = new Intent(getBaseContext(), Cubes3dBroadcastReceiver.class);
        // The request code is the hash of a fixed string, and the same string and target class are
        // used in setReminderDelay and in the receiver's reschedule. All three PendingIntents
        // therefore match, and cancel removes an alarm set by either.
        PendingIntent broadcast = PendingIntent.getBroadcast(getBaseContext(), "Cubes Scud 3D".hashCode(), notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(broadcast);
        }catch(Throwable e){}
    }

    @Override
    public void setReminderDelay(long inteval) {
        try{
        Intent notificationIntent = new Intent(getBaseContext(), Cubes3dBroadcastReceiver.class);
        PendingIntent broadcast = PendingIntent.getBroadcast(getBaseContext(), "Cubes Scud 3D".hashCode(), notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        Calendar cal = Calendar.getInstance();
        // The reminder fires inteval milliseconds from now on the wall clock and wakes the device.
        // Setting an alarm with a matching PendingIntent replaces any pending reminder instead of
        // adding a second one.
        cal.setTimeInMillis(System.currentTimeMillis()+inteval);
        AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        alarmManager.set(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), broadcast);
        }catch(Throwable e){}
    }

    @Override
    protected void applySave(SaveData saveData) {
        if(saveData!=null){
            // Levels load only when present, but the three values are always overwritten. A null
            // saveData changes nothing.
            if(saveData.getLevels()!=null)LevelManager.loadLevels((PlayerState[]) saveData.getLevels());
            LevelManager.arcadeBestScore = saveData.getArcadeBestScore();
            LevelManager.currentLevel = saveData.getCurrentLevel();
            LevelManager.bestLevel = saveData.getBestLevel();
        }
    }

    @Override
    protected void writeSave(OutputStream outputStream) throws IOException {
        PlayerState lvl = LevelManager.getLevel(1);
        // Nothing is written until the level-1 state exists and has at least one star; in that
        // case the stream is left empty.
        if(lvl==null || lvl.getByte()<=0) return;
        ObjectOutputStream os=new ObjectOutputStream(outputStream);
        // The layout written here must stay in step with readSave, which places entries into a
        // 144-slot array by their slot number.
        os.writeShort(LevelManager.levels.length);
        for (int i=0;i<LevelManager.levels.length;i++) {
            PlayerState levelState = LevelManager.levels[i];
            if(levelState==null) os.writeByte(0);
            else{
                os.writeByte(1);
                os.writeShort(levelState.getShort());
                os.writeByte(levelState.getByte());
                os.writeInt(levelState.getInt());
                os.writeByte(levelState.getPlayCount());
                os.writeBoolean(levelState.isSolutionViewed());
            }
        }
        os.writeInt(LevelManager.arcadeBestScore);
        os.writeInt(LevelManager.currentLevel);
        os.writeInt(LevelManager.bestLevel);
        os.flush();
        os.close();
    }

    @Override
    public void onSceneReady() {
        if(com.lanvolor.audio.Connectivity.isOnline()){
            try {
                // Any Throwable from consumeItem is only logged at info level, so a billing
                // failure does not stop the scene.
                consumeItem(getBuyTimeId());
            } catch (Throwable e) {
                Log.i("Visiting iap", e.getMessage(), e);
            }
        }else{
            releaseGameResources();
        }
    }

    private String getBuyTimeId() {
        return "com.lanvolor.cubescud3d.buytime";
    }

    @Override
    public void onCloudSynced() {
        if(com.lanvolor.audio.Connectivity.isOnline()){
            try {
                consumeItem(getBuyRocketsId());
            } catch (Throwable e) {
                Log.i("Visiting iap", e.getMessage(), e);
            }
        }else{
            releaseGameResources();
        }
    }

    private String getBuyRocketsId() {
        return "com.lanvolor.cubescud3d.buyrockets";
    }

    @Override
    protected void onItemPurchased(String sku) {
        // The SKU from getCloudSaveName doubles as the ads-free product id, so buying it starts
        // the game.
        if (getCloudSaveName().equals(sku)) {
            beginGame();
        } else if(getBuyRocketsId().equals(sku)){
            LevelManager.currentLevel += 15;
            // saveGame runs before the scene callback, so the added value is stored even if the
            // scene cast or callback throws.
            saveGame();
            ((GameScene)glView.getRenderer().getScene()).onHintRequested();
        } else if(getBuyTimeId().equals(sku)){
            // The time purchase adds 300000 to LevelManager.bestLevel and then saves before
            // telling the scene.
            LevelManager.bestLevel += 300000;
            saveGame();
            ((GameScene)glView.getRenderer().getScene()).onCancelRequested();
        }
    }

    @Override
    protected void onPurchaseFailed(String sku) {
        // A failed ads-free purchase only plays the error sound. The other two SKUs hand control
        // to the scene.
        if (getCloudSaveName().equals(sku)) {
            SoundManager.getInstance().playSound(R.raw.error);
        } else if(getBuyRocketsId().equals(sku)){
            ((GameScene)glView.getRenderer().getScene()).onPreviewRequested();
        } else if(getBuyTimeId().equals(sku)){
            ((GameScene)glView.getRenderer().getScene()).onRetryRequested();
        }
    }

    @Override
    protected void setupRenderer() {
        // glView must exist before onLoadFinished and the purchase callbacks run, because they all
        // go through glView.getRenderer().
        glView=new TouchRotateView(this, false);
        glView.setRenderer(new GameRenderer());
        glView.setId(1);
    }

    @Override
    protected void onLoadFinished() {
        glView.getRenderer().getScene().reloadScene();
    }

    @Override
    public void openFacebookPage() {
        if(com.lanvolor.audio.Connectivity.isOnline()){
            Runnable r=new ShowUpdateNotice(this);
            runOnUiThread(r);
        }else{
            releaseGameResources();
        }
    }

    @Override
    public void openTwitterPage() {
        if(com.lanvolor.audio.Connectivity.isOnline()){
            Runnable r=new ShowRenderOverlay(this);
            runOnUiThread(r);
        }else{
            releaseGameResources();
        }
    }

    @Override
    public void openGooglePlusPage() {
        if(com.lanvolor.audio.Connectivity.isOnline()){
            Runnable r=new OpenPlusPage(this);
            runOnUiThread(r);
        }else{
            releaseGameResources();
        }
    }

    @Override
    public void openRatePage() {
        if(com.lanvolor.audio.Connectivity.isOnline()){
            Runnable r=new ShowResumeNotice(this);
            runOnUiThread(r);
        }else{
            releaseGameResources();
        }
    }

    @Override
    public void showAchievements() {
        if(com.lanvolor.audio.Connectivity.isOnline()){
            ShowAchievements r=new ShowAchievements(this);
            // When disconnected, the display runnable is wrapped in a callback, and that callback
            // is registered on gameHelper before connect() is called.
            if (gameHelper.isConnected()) {
                runOnUiThread(r);
            } else {
                UiTaskTwo cb=new UiTaskTwo(this,r);
                gameHelper.setCallback(cb);
                gameHelper.connect();
            }
        }else{
            releaseGameResources();
        }
    }

    @Override
    public void showArcadeLeaderboard() {
        if(com.lanvolor.audio.Connectivity.isOnline()){
            ShowArcadeLeaderboard r=new ShowArcadeLeaderboard(this);
            // Follows the same connect-then-show pattern as showAchievements, with UiTaskThree as
            // the callback.
            if (gameHelper.isConnected()) {
                runOnUiThread(r);
            } else {
                UiTaskThree cb=new UiTaskThree(this,r);
                gameHelper.setCallback(cb);
                gameHelper.connect();
            }
        }else{
            releaseGameResources();
        }
    }

    @Override
    protected String getSaveFileName() {
        return "cubescud3d.save";
    }

    @Override
    protected String getCloudSaveName() {
        // This string is used both as the cloud save name and as the SKU bought in onLevelComplete
        // and matched in onItemPurchased.
        return "com.lanvolor.cubescud3d.adsfree";
    }

    @Override
    public void showLeaderboard() {
        if(com.lanvolor.audio.Connectivity.isOnline()){
            ShowLeaderboard r=new ShowLeaderboard(this);
            if (gameHelper.isConnected()) {
                runOnUiThread(r);
            } else {
                UiTaskOne cb=new UiTaskOne(this,r);
                gameHelper.setCallback(cb);
                gameHelper.connect();
            }
        }else{
            releaseGameResources();
        }
    }

    @Override
    public void onLevelComplete() {
        if(com.lanvolor.audio.Connectivity.isOnline()){
            try {
                // Starts the purchase whose success onItemPurchased maps to beginGame.
                purchaseItem(getCloudSaveName()); // Ads free buy
            } catch (Throwable e) {
                Log.i("Visiting iap", e.getMessage(), e);
            }
        }else{
            releaseGameResources();
        }
    }

    @Override
    protected void initTracker() {
        try{
        // Any failure is swallowed and leaves tracker as it was; the logging methods guard their
        // own tracker calls.
        tracker = com.google.android.gms.a.c.a(this).a(R.xml.global_tracker);
        tracker.c(true);
        }catch(Throwable e){}
    }

    @Override
    protected int getLevel() {
        return LevelManager.getNextLevel();
    }

    @Override
    protected Bitmap getThumbnail() {
        // The launcher icon is decoded again on every call.
        return BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher);
    }

}
