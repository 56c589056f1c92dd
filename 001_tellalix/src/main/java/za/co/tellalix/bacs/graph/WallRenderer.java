package za.co.tellalix.bacs.graph;

/**
 * Renderer of a WallStatNode. One instance is shared by every WallView; the wall stat shows the
 * panel of TempRenderer as it is, and TempRenderer installs any TempNode, so a wall stat needs
 * nothing more.
 */
public class WallRenderer extends TempRenderer {
}
