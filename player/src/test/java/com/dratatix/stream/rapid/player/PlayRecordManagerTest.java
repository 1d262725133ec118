/*
 * Checks, through PlayRecordManager's public calls, how stored play records steer the choice of
 * player. Without the database nothing is stored and nothing is refused. Failures block a type
 * until a success, getBestPlayerType ranks types by their records, and ijk's check passes every
 * fifth call. The database comes from the Robolectric application.
 */
package com.dratatix.stream.rapid.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.robolectric.RuntimeEnvironment;

import com.dratatix.stream.rapid.player.utils.DatabaseHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlayRecordManagerTest {

    @Test
    public void recordsDecideTheCheckedAndTheBestPlayerType() throws Exception {
        PlayRecordManager manager = PlayRecordManager.getInstance();
        // Before init the database is not there: nothing is stored and no type is refused.
        manager.savePlayRecord(2, "h264", "avc1", 66, 31, 1280, 720, false);
        // The failure just saved was not stored, so type 2 is still allowed.
        assertTrue(manager.checkPlayerType(2));
        DatabaseHelper.init(RuntimeEnvironment.getApplication());

        // Two failures with the same type and format share one row, whose failCount reaches 2, as
        // the assertions below show.
        manager.savePlayRecord(2, "h264", "avc1", 66, 31, 1280, 720, false);
        manager.savePlayRecord(2, "h264", "avc1", 66, 31, 1280, 720, false);
        manager.savePlayRecord(3, "h264", "avc1", 66, 31, 1280, 720, true);
        assertEquals(1, manager.getAllRecord(2).size());
        assertEquals(2, manager.getAllRecord(2).get(0).failCount);
        // A type whose only record is a failure is refused; type 3, with only a success, passes.
        assertFalse(manager.checkPlayerType(2));
        assertTrue(manager.checkPlayerType(3));
        // No ijk record: ijk keeps the top score.
        assertEquals(1, manager.getBestPlayerType());

        // One ijk failure on another format, H.265 at 1920x1080, drops ijk below the Android
        // player, which has a success, while Exo only has failures.
        manager.savePlayRecord(1, "h265", "hvc1", 1, 123, 1920, 1080, false);
        assertEquals(3, manager.getBestPlayerType());
        // One success makes the record count as working again.
        manager.savePlayRecord(2, "h264", "avc1", 66, 31, 1280, 720, true);
        // The same row now holds two failures and one success, and the type passes again.
        assertTrue(manager.checkPlayerType(2));
    }

    @Test
    public void everyFifthIjkCheckPassesWhateverTheRecords() throws Exception {
        // If the other test already initialised the helper, this call changes nothing.
        DatabaseHelper.init(RuntimeEnvironment.getApplication());
        PlayRecordManager manager = PlayRecordManager.getInstance();
        manager.savePlayRecord(1, "h264", "avc1", 66, 31, 640, 360, false);
        StringBuilder checks = new StringBuilder();
        // Six checks of type 1 after one ijk failure: calls 1 and 6 pass, five apart, and calls 2
        // to 5 are refused.
        for (int i = 0; i < 6; i++) checks.append(manager.checkPlayerType(1) ? 'y' : 'n');
        assertEquals("ynnnny", checks.toString());
    }
}
