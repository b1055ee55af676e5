package jaldero;

/**
 * A device entry of an AgentInfor; the callers only add and remove it.
 */
public class DeviceInfor
{
}
