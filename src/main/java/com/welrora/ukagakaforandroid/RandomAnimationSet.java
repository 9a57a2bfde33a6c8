/*
 * Animation entry that stands for several others and builds the drawable of one of them, picked at
 * random on each call. The candidate ids are strings looked up in the surface's animation table,
 * and each built drawable is cached in its candidate slot for reuse.
 */
package com.welrora.ukagakaforandroid;

import android.content.res.Resources;
import android.graphics.drawable.AnimationDrawable;

class RandomAnimationSet extends Animation2 {
    final Surface owner2;
    String[] refIds;
    AnimationDrawable[] animations;

    RandomAnimationSet(Surface surface, int index, String[] assignedIds) {
        super(surface);
        owner2 = surface;
        id = index;
        refIds = assignedIds;
        animations = new AnimationDrawable[refIds.length];
    }

    AnimationDrawable buildDrawable(Resources resource) {
        // IDを選択してAnimationDrawableを返す
        // 候補から一つをランダムに選ぶ
        int select = (int) (Math.random() * refIds.length);
        if (animations[select] == null) {
            // Stays -1 if the id text does not parse, and -1 is then looked up.
            int selectedid = -1;
            try {
                selectedid = Integer.parseInt(refIds[select]);
            } catch (Exception ex) {
            }
            Animation2 anim = (Animation2) owner2.animations.get(selectedid);
            // A missing animation or a nested random set yields null and is not cached.
            if (anim == null || anim instanceof RandomAnimationSet) {
                return null;
            }
            // The set's interval is written onto the referenced animation before it builds, so the
            // cached drawable uses this set's interval.
            anim.interval = interval;
            animations[select] = anim.buildDrawable(resource);
        }
        return animations[select];
    }

    public String toString() {
        StringBuilder buf = new StringBuilder();
        buf.append(super.toString());
        buf.append("  => refidz:");
        // Each id is followed by a comma, so ids 1 and 2 give 1,2, before the newline.
        for (String s : refIds) {
            buf.append(s + ",");
        }
        buf.append("\n");
        return buf.toString();
    }
}
