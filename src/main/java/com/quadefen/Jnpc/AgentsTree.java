/*
 * Keeps a registry mapping each agent name to a list of Device objects, with at most one device
 * per uid in each list. An agent must be registered with addAgent before devices can be attached
 * to it. The remove methods close devices, ignoring any exception from close, and drop an agent's
 * entry once it has no devices left or is removed outright.
 */
package com.quadefen.Jnpc;

import autoraidclass.Device;

import java.util.ArrayList;
import java.util.HashMap;

public class AgentsTree {
    /**
     * Raw map from agent name String to ArrayList of Device; getAgentMap and getDevices return
     * these live objects themselves.
     */
    HashMap m_agentMap = new HashMap();

    public void addAgent(String aStr) {
        // Re-adding a known agent keeps its existing device list rather than replacing it with an
        // empty one.
        if(m_agentMap.containsKey(aStr)) {
            return;
        }

        ArrayList alList = new ArrayList();
        m_agentMap.put(aStr,alList);
        return;
    }
    public int agentCount() {
        return m_agentMap.size();
    }

    public void addAgentController(String aStr,Device aDevice) {
        if(!m_agentMap.containsKey(aStr)) {
            return;
        }
        ArrayList alList = (ArrayList)m_agentMap.get(aStr);
        // Linear scan by uid: a device whose uid is already listed is not added again, so one
        // agent's list never holds two devices with the same uid.
        for(int i=0;i<alList.size();i++) {
            Device tmpDevice = (Device)alList.get(i);
            if (tmpDevice.uid == aDevice.uid) {
                return;
            }
        }
        alList.add(aDevice);
        return;
    }

    public boolean isAgentAvailable(String aStr) {
        return (m_agentMap.containsKey(aStr));
    }
    public ArrayList getDevices(String aStr) {
        if(!m_agentMap.containsKey(aStr)) {
            // Unknown agents get a fresh empty list, so anything added to it is not stored in the
            // map.
            return new ArrayList();
        }

        return (ArrayList)m_agentMap.get(aStr);
    }

    public Device getDevice(String aStr, int aId) {
        // Expects aStr to be a registered agent; the result is null when no device in its list has
        // uid aId.
        ArrayList alList = (ArrayList)m_agentMap.get(aStr);
        for (int i = 0; i < alList.size(); i++) {
            Device rDevice = (Device)alList.get(i);
            if (rDevice.uid == aId) {
                return rDevice;
            }
        }
        return null;
    }

    public HashMap getAgentMap() {
        return m_agentMap;    }

    public void removeDevice(String aStr,int aId) {
        ArrayList alList = (ArrayList)m_agentMap.get(aStr);
        for(int i=0;i<alList.size();i++) {
            Device tmpDevice = (Device)alList.get(i);
            if (tmpDevice.uid == aId) {
                try {
                    tmpDevice.close();
                }
                catch (Exception ex){
                    //On purpose...
                }
                alList.remove(i);
                // Removing the last device, taking the size from 1 to 0, also unregisters the
                // agent, so isAgentAvailable then returns false.
                if (alList.size() == 0) {
                    m_agentMap.remove(aStr);
                }
                return;
            }
        }
        return;
    }

    public void removeAndCloseDevice(String aStr) {
        // An agent whose last device went, or one never added, has nothing to close.
        if(!m_agentMap.containsKey(aStr)) {
            return;
        }
        ArrayList alList = (ArrayList)m_agentMap.get(aStr);
        for(int i=0;i<alList.size();i++) {
            Device tmpDevice = (Device)alList.get(i);
            tmpDevice.removeAllEvtListener();
            try {
                tmpDevice.close();
            }
            catch (Exception ex) {
                //On purpose
            }
        }
        m_agentMap.remove(aStr);
        return;
    }

    public void removeAndCloseAllAgents() {
        // Every device of every agent has its listeners removed and is closed, with close failures
        // ignored, before the whole map is cleared in one step.
        ArrayList arrTmp = new ArrayList(m_agentMap.keySet());

        for (int i = 0; i < arrTmp.size(); i++) {
            String aStr = (String)arrTmp.get(i);
            ArrayList alList = (ArrayList)m_agentMap.get(aStr);
            for (int j = 0; j < alList.size(); j++) {
                Device tmpDevice = (Device) alList.get(j);
                tmpDevice.removeAllEvtListener();
                try {
                    tmpDevice.close();
                }
                catch(Exception ex){}
            }
        }
        m_agentMap.clear();
        return;
    }
}
