package com.ixtator.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ixtator.RobotTestBase;
import com.ixtator.listener.OnCallbackListener;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.ros.exception.RemoteException;
import org.ros.exception.ServiceNotFoundException;
import org.ros.internal.message.Message;

import world_canvas_msgs.ListMapsResponse;
import world_canvas_msgs.MapListEntry;

/** The robot's map store through MapUtil and MapManager. */
@RunWith(RobolectricTestRunner.class)
public class MapUtilTest extends RobotTestBase {

    private MapUtil mapUtil;

    /** The first answer a listener got: a message, an exception, or "timeout". */
    private static class Answer implements OnCallbackListener {
        /**
         * volatile, so the thread waiting in call() sees a value written from another thread.
         */
        volatile Object value;

        @Override
        public void onSuccess(Message message) {
            set(message);
        }

        @Override
        public void onFailure(Exception exception) {
            set(exception);
        }

        @Override
        public void onTimeout() {
            set("timeout");
        }

        /**
         * Only the first answer sticks, so a later timeout or second callback is ignored;
         * synchronized keeps the null check and the write together.
         */
        private synchronized void set(Object answer) {
            if (value == null) {
                value = answer;
            }
        }
    }

    @Before
    public void startMapUtil() {
        // MapUtil needs the running service's executor and configuration before any of its calls.
        startRosService();
        mapUtil = new MapUtil();
        mapUtil.setNodeConfiguration(rosService.getNodeMainExecutor(), rosService.getNodeConfiguration());
    }

    private Object call(Consumer<OnCallbackListener> operation) {
        Answer answer = new Answer();
        operation.accept(answer);
        await("the map service's answer", () -> answer.value != null);
        return answer.value;
    }

    private Object succeed(Consumer<OnCallbackListener> operation) {
        Object answer = call(operation);
        assertTrue("not a reply: " + answer, answer instanceof Message);
        return answer;
    }

    private List<MapListEntry> mapList() {
        // Copies the reply's list into one the test owns.
        return new ArrayList<>(((ListMapsResponse) succeed(mapUtil::showMapList)).getMapList());
    }

    @Test
    public void mapsAreSavedListedRenamedShownAndDeleted() {
        succeed(l -> mapUtil.saveMap("office", l));
        List<MapListEntry> maps = mapList();
        assertEquals(1, maps.size());
        MapListEntry office = maps.get(0);
        assertEquals("office", office.getName());
        String id = office.getMapId();

        succeed(l -> mapUtil.renameMap("lab", id, l));
        assertEquals("lab", mapList().get(0).getName());

        // Showing a map makes the robot publish it; the published id must be the saved one.
        succeed(l -> mapUtil.showMapView(office, l));
        assertEquals(id, robot.getPublishedMapId());

        succeed(l -> mapUtil.deleteMap(id, l));
        assertTrue(mapList().isEmpty());

        // With the robot stopped, both a query and a save end in ServiceNotFoundException rather
        // than a reply or a timeout.
        robot.stop();
        assertTrue(call(mapUtil::showMapList) instanceof ServiceNotFoundException);
        assertTrue(call(l -> mapUtil.saveMap("office", l)) instanceof ServiceNotFoundException);
    }

    @Test
    public void unknownMapIdsFailRemotelyAndNullNamesAreSentEmpty() {
        // An id the robot does not know comes back through onFailure as a RemoteException.
        assertTrue(call(l -> mapUtil.deleteMap("no-such-map", l)) instanceof RemoteException);

        succeed(l -> mapUtil.saveMap(null, l));
        succeed(l -> mapUtil.saveMap("office", l));
        // Key 0 is taken as the map saved with a null name and key 1 as office; after the null
        // rename both names must be the empty string.
        List<String> ids = new ArrayList<>(robot.getMaps().keySet());
        assertEquals("", robot.getMaps().get(ids.get(0)));
        succeed(l -> mapUtil.renameMap(null, ids.get(1), l));
        assertEquals("", robot.getMaps().get(ids.get(1)));
    }
}
