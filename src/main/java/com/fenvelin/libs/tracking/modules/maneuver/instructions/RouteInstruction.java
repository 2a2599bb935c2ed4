/*
 * Holds one turn instruction for a route: a decoded image, text, side sign, route index and
 * distance, built either from a routing result or from raw bytes. Instructions can be chained
 * through next, previous and intersection links set after construction, and equality covers
 * position, side, distance and those links. A static helper turns a side sign into a vibration
 * pattern.
 */
package com.fenvelin.libs.tracking.modules.maneuver.instructions;

import com.fenvelin.libs.routing.RoutingInstruction;
import com.fenvelin.libs.tracking.modules.navigation.Navigation;
import com.fenvelin.libs.tracking.modules.navigation.StringProcessor;
import com.fenvelin.libs.util.Base64;
import com.fenvelin.libs.util.Vibrate;

import java.util.Arrays;
import java.util.Objects;

public class RouteInstruction  implements Navigation.Instruction
{
	/**
	 * Route point index taken from the first interval entry, or -1 when the routing result has no
	 * interval.
	 */
	private int index;
	private byte[] data;
	private String text;
	private int distance;
	private int side;
	private String naviCode;
    @Override
    public byte[] image() {
        return data;
    }

    @Override
    public boolean hasText() {
        return text != null;
    }

    @Override
    public String getText() {
        return text;
    }

    @Override
    public String getText(StringProcessor processor) {
        return text;
    }

    private Navigation.Instruction next;
    private Navigation.Instruction previous;
    private Navigation.Instruction intersection;

	/**
	 * Shallow copy: the image array and linked instructions are shared with the source, not
	 * duplicated.
	 */
	public RouteInstruction(RouteInstruction i)
	{
		this.index = i.index;
		this.data = i.data;
		this.text = i.text;
		this.side = i.side;
		this.naviCode = i.naviCode;
		this.distance = i.distance;
		this.next = i.next;
		this.previous = i.previous;
		this.intersection = i.intersection;
	}
	public RouteInstruction(RoutingInstruction r, int i)
	{
		// Image bytes are decoded from Base64 only when both the image and its data exist;
		// otherwise data stays null.
		if(r.getImage() != null && r.getImage().getData() != null) this.data = Base64.decode(r.getImage().getData());
		this.index = (r.getInterval() != null && !r.getInterval().isEmpty()) ? r.getInterval().get(0): -1;
		this.text = r.getText();
		// The int argument is stored as this instruction's distance.
		this.distance = i;
		this.side = r.getSign();
		this.naviCode = r.getNaviCode();

	}

    /**
     * Leaves text null, so hasText is false, and side 0, which equals SIDE_CONTINUE.
     */
    public RouteInstruction(byte[] data)
    {
        this.data = data;
    }

    public RouteInstruction(byte[] data, String text, int distance, int index) {
        this.data = data;
        this.text = text;
        this.distance = distance;
        this.index = index;
    }


    public int getDistance() { return distance; }

    public int getIndex() { return this.index; }

    public int getSide() { return this.side; }

	public String getNaviCode() { return this.naviCode; }

    public void setNext(Navigation.Instruction next) { this.next = next; }
    public void setPrevious(Navigation.Instruction previous) { this.previous = previous; }
    public void setIntersection(Navigation.Instruction intersection) { this.intersection = intersection; }
    public Navigation.Instruction previous() { return this.previous; }
    public Navigation.Instruction next() { return this.next; }
    public Navigation.Instruction intersection() { return this.intersection; }
	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;
		RouteInstruction that = (RouteInstruction) o;
		// Image, text and navi code are left out, so two instructions differing only in those
		// compare equal; hashCode uses the same fields.
		return index == that.index &&
				side == that.side &&
				distance == that.distance &&

				Objects.equals(next, that.next) &&
				Objects.equals(previous, that.previous) &&
				Objects.equals(intersection, that.intersection);
	}

	@Override
	public int hashCode() {
		return Objects.hash(index, side, distance, next, previous, intersection);
	}

	@Override
	public String toString() {
		return "RouteInstruction{" +
				"data.count=" + Arrays.toString(data).length() +
				", text='" + text + "'" +
				'}';
	}

	/**
	 * Appends a sign-specific tail to the base pattern: one 1000 entry for left turns, five for
	 * right turns, nine for SIDE_UTURN and SIDE_UTURN_RIGHT, and none for any other sign.
	 */
	public static long[] vibratePatternForSign(int sign) {
        long[] pattern = Vibrate.fromPattern(0, 2000, 1000);
        long[] signPattern = new long[]{};
        switch (sign) {
			case Navigation.SIDE_CONTINUE: signPattern = new long[]{};break;
			case Navigation.SIDE_LEFT:
			case Navigation.SIDE_SHARP_LEFT:
			case Navigation.SIDE_KEEP_LEFT:
				signPattern = new long[]{ 1000 };break;
			case Navigation.SIDE_RIGHT:
			case Navigation.SIDE_SHARP_RIGHT:
			case Navigation.SIDE_KEEP_RIGHT:
				signPattern = new long[]{ 1000, 1000, 1000, 1000, 1000 };break;
			case Navigation.SIDE_UTURN:
			case Navigation.SIDE_UTURN_RIGHT:
				signPattern = new long[]{ 1000, 1000, 1000, 1000, 1000, 1000, 1000, 1000, 1000 };break;
			default: signPattern = new long[]{}; break;
		}
        long[] result = new long[pattern.length + signPattern.length];
        for (int i = 0; i < pattern.length; i++) {
            result[i] = pattern[i];
        }
        for (int i = 0; i < signPattern.length; i++) {
            result[pattern.length + i] = signPattern[i];
        }
        return result;
    }
}
