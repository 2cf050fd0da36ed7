/*
 * Base container for a panel of Widget children whose positions are absolute screen coordinates
 * kept in step with the panel. Every position setter shifts the children by the same delta as the
 * panel. touchDown2 picks the last-listed visible, resizable child under the point and holds it;
 * touchUp2 calls its act() if the release is still inside it. setVisible(true) on an animated
 * panel starts a slide in from the nearest screen edge. update() then moves the panel toward its
 * saved position over moveDuration, and must be called each frame for the slide to finish.
 * update() also animates every child.
 */
package app.ui;

import java.util.ArrayList;

import com.badlogic.gdx.graphics.g2d.SpriteBatch;

import app.util.MathUtil;
import app.war.Ui;
import app.widget.Widget;

public class UiWidget {

    public int width = 0;
    public boolean visible = true;
    public int height = 0;
    public int posX = 0;
    public int posY = 0;
    /**
     * When false, showing the panel makes it appear in place with no slide.
     */
    public boolean animated = true;

    // Move animation state
    public boolean moving = false;
    /**
     * Runs from 0 to 1 during a slide and is 1 when idle.
     */
    public float moveProgress = 1f;
    public final float moveDuration;
    public int savedX, savedY; // Saved Position (Restore destination)
    public int targetX, targetY; // Off-screen target position

    public ArrayList<Widget> children;
    /**
     * The child held by the current press; its disabled flag is true while held and is set back to
     * false on release.
     */
    public Widget pressedChild = null;

    public UiWidget() {
        this.children = new ArrayList();
        this.moveDuration = 0.25f;
    }

    /**
     * Always false in this base class.
     */
    public boolean isInside(int x, int y) {
        return false;
    }

    public boolean touchDown2(int x, int y) {
        if (!this.visible) {
            return false;
        }
        // A press that was never released is cleared before a new hit test.
        if (pressedChild != null) {
            pressedChild.disabled = false;
            pressedChild = null;
        }
        // Iterates from the end, so when children overlap the one added last takes the press.
        int i = children.size() - 1;
        for (;i >= 0; i--) {
            Widget widget = (Widget)children.get(i);
            // Only visible, resizable children are candidates; the bounds are inclusive on every
            // edge.
            if (widget.visible && widget.resizable && x >= widget.posX && x <= widget.posX + widget.width && y >= widget.posY && y <= widget.posY + widget.height) {
                widget.disabled = true;
                pressedChild = widget;
                return true;
            }
        }
        return false;
    }

    public boolean touchUp2(int x, int y) {
        if (pressedChild == null) {
            return false;
        }
        pressedChild.disabled = false;
        Widget widget = pressedChild;
        pressedChild = null;
        // act() fires only if the release is still inside the held child; the held state was
        // already cleared in either case.
        if (x >= widget.posX && x <= widget.posX + widget.width && y >= widget.posY && y <= widget.posY + widget.height) {
            widget.act();
            return true;
        }
        return false;
    }

    public void draw(SpriteBatch graphics) {
    }

    public int getHeight() {
        return height;
    }

    public final int getPosX() {
        return posX;
    }

    public final int getPosY() {
        return posY;
    }

    public final boolean isVisible() {
        return visible;
    }

    public final int getWidth() {
        return width;
    }

    /**
     * Keeps the current visibility and stores the children without shifting them.
     */
    public final void setBounds(int x, int y, int width, int height, ArrayList children) {
        setBoundsChildren(x, y, width, height, children, this.visible, false);
    }

    /**
     * With moveChildren true, the children's positions are treated as relative and become absolute
     * by adding the panel position; calling this again with true on the same list adds the offset
     * a second time.
     */
    public final void setBoundsChildren(int x, int y, int width, int height, ArrayList children, boolean visible, boolean moveChildren) {
        this.posX = x;
        this.posY = y;
        this.width = width;
        this.height = height;
        this.visible = visible;
        if (moveChildren) {
            for (int i = 0; i < children.size(); i++) {
                Widget widget = (Widget)children.get(i);
                widget.posX = this.posX + widget.posX;
                widget.posY = this.posY + widget.posY;
            }
        }
        // The given list itself becomes the child list; it is not copied.
        this.children = children;
    }

    /**
     * Uses getHeight() so that a subclass that overrides the height is respected.
     */
    public boolean contains2(int x, int y) {
        return x >= this.posX && x <= this.posX + this.width && y >= this.posY && y <= this.posY + this.getHeight();
    }

    public boolean tick(float dt) {
        return false;
    }

    public final void setPosX(int posX) {
        // Children move by the difference; for example, moving the panel from 100 to 130 adds 30
        // to each child's x.
        int dx = posX - this.posX;
        this.posX = posX;
        if (dx != 0) {
            this.moveChildren(dx, 0);
        }
    }

    public void setPosY(int posY) {
        int dy = posY - this.posY;
        this.posY = posY;
        if (dy != 0) {
            this.moveChildren(0, dy);
        }
    }

    public final void setPosition(int posX, int posY) {
        int dx = posX - this.posX;
        int dy = posY - this.posY;
        this.posX = posX;
        this.posY = posY;
        if (dx != 0 || dy != 0) {
            this.moveChildren(dx, dy);
        }
    }

    /**
     * Sets element visibility with move animation.
     * When opening: element slides from off-screen to allocated position.
     * When closing: element immediately sets visible=false.
     */
    public void setVisible(boolean visible) {
        // If hiding, set visible=false immediately
        if (!visible && this.moving) {
            this.moving = false;
            this.moveProgress = 1f;
            // Set position to restore destination immediately
            this.setPosition(savedX, savedY);
            // continue to actually set visible=false down below
        }

        // Calls that do not change visibility do nothing, and hiding without a slide in progress
        // simply clears the flag.
        if (this.visible != visible) {
            if (visible && this.animated) { // Starting from CLOSE state only
                // Calculate Restore position (already allocated from parent layout)
                if (!this.moving) {
                    // The current position becomes the slide destination.
                    savedX = this.posX;
                    savedY = this.posY;
                }

                // Determine which edge to animate from (based on restore position)
                int screenW = Ui.screenWidth;  // configured screen width
                int screenH = Ui.screenHeight; // configured screen height
                int margin = 20;
                int topDist = savedY;
                int bottomDist = screenH - (savedY + this.height);
                int leftDist = savedX;
                int rightDist = screenW - (savedX + this.width);
                // The slide starts from the nearest edge, with ties going to top, then bottom,
                // then left. For example, a 80x100 panel at (700,300) on an 800x600 screen has
                // distances 300, 200, 700 and 20, so it starts from the right at x 820.
                int minDist = Math.min(Math.min(topDist, bottomDist), Math.min(leftDist, rightDist));

                // Set Off-screen target (Start position)
                if (minDist == topDist) {
                    // Animate from top
                    this.targetX = savedX;
                    // The start is the panel's full size plus a 20-pixel margin beyond the edge,
                    // so it begins fully off screen.
                    this.targetY = -(this.height + margin);
                } else if (minDist == bottomDist) {
                    // Animate from bottom
                    this.targetX = savedX;
                    this.targetY = screenH + margin;
                } else if (minDist == leftDist) {
                    // Animate from left
                    this.targetX = -(this.width + margin);
                    this.targetY = savedY;
                } else {
                    // Animate from right
                    this.targetX = screenW + margin;
                    this.targetY = savedY;
                }

                // Start animation
                this.moving = true;
                this.moveProgress = 0f;

                // Set the element to off-screen position
                this.setPosition(targetX, targetY);
            }
            this.visible = visible;
        }
    }

    /**
     * Move all children by the given delta.
     */
    public void moveChildren(int deltaX, int deltaY) {
        if (children != null) {
            for (Object o : children) {
                Widget widget = (Widget) o;
                if (widget != null) {
                    widget.posX += deltaX;
                    widget.posY += deltaY;
                }
            }
        }
    }

    /**
     * Update method to handle animation.
     */
    public void update(float deltaTime) {
        if (moving) {
            // Progress advances by dt divided by 0.25; at 60 frames per second this takes about 15
            // frames.
            moveProgress += deltaTime / moveDuration;
            if (moveProgress >= 1f) {
                moveProgress = 1f;
                moving = false;
                // Snap to Restore position
                setPosition(savedX, savedY);
            } else {
                // Apply ease-out cubic easing
                float t = moveProgress - 1f;
                float eased = MathUtil.mulAdd(t, t, t, 1f);

                // Interpolate Start to Allocated
                int newX = (int)(targetX + (savedX - targetX) * eased);
                int newY = (int)(targetY + (savedY - targetY) * eased);

                setPosition(newX, newY);
            }
        }
        
        if (children == null) {
            return;
        }
        // Children are animated on every update, whether or not the panel is sliding or visible.
        for (Object o : children) {
            Widget widget = (Widget) o;
            if (widget != null) {
                widget.animate(deltaTime);
            }
        }
    }
}
