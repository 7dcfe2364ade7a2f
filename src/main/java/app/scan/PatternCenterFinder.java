/*
 * Confirms pattern centers found on a horizontal scan by scanning vertically through the same
 * column, and keeps the confirmed ones in possibleCenters. The caller passes three horizontal run
 * lengths, whose middle entry is the run of set bits, ending at column centerJ. crossCheckCenter
 * measures the matching vertical runs around row startI and checks their sizes against moduleSize
 * and the horizontal total. It then either records a new center or, if a stored one lies close by,
 * returns the average of the two. So a center is returned only on its second sighting; the first
 * is stored and reported to the callback.
 */
package app.scan;

import app.matrix.BitGrid;
import app.result.PointCallback;

import java.util.ArrayList;

// collects pattern centers confirmed by a vertical cross-check
public final class PatternCenterFinder
{
	public final BitGrid image;
	public final ArrayList<PatternCenter> possibleCenters;
	/**
	 * Scratch counts shared by every crossCheckCenter call and reset at its start, so calls on one
	 * finder share this array.
	 */
	public final int[] crossCheckStateCount;
	public final PointCallback resultPointCallback;
	public final int startX;
	public final int startY;
	public final int width;
	public final int height;
	public final float moduleSize;

	public PatternCenterFinder(BitGrid image, int startX, int startY, int width, int height, float moduleSize, PointCallback resultPointCallback)
	{
		this.image = image;
		this.possibleCenters = new ArrayList<>(5);
		this.startX = startX;
		this.startY = startY;
		this.width = width;
		this.height = height;
		this.moduleSize = moduleSize;
		this.crossCheckStateCount = new int[3];
		this.resultPointCallback = resultPointCallback;
	}

	public final boolean checkStateRatio(int[] stateCount)
	{
		// Each count must be strictly within half a module of moduleSize: with moduleSize 4 the
		// limit is 2, so counts 3 to 5 pass and 2 or 6 fail.
		float maxVariance = moduleSize / 2.0f;
		for (int i = 0; i < 3; i++)
			if (Math.abs(moduleSize - stateCount[i]) >= maxVariance)
				return false;
		return true;
	}

	public final PatternCenter crossCheckCenter(int startI, int centerJ, int[] stateCount)
	{
		int stateCountTotal = stateCount[0] + stateCount[1] + stateCount[2];
		// Middle of the horizontal set run, counting back from centerJ past the last run: centerJ
		// 20 with counts {3,4,3} gives 20 − 3 − 2 = 15.
		float centerX = centerJ - stateCount[2] - stateCount[1] / 2.0f;
		// maxCount caps each vertical run at twice the horizontal middle run; a longer run ends
		// the scan early and rejects the candidate.
		int stateCountCenterX = (int) centerX, maxCount = 2 * stateCount[1], y;
		BitGrid image = this.image;
		int maxI = image.height;
		int[] crossCheckStateCount = this.crossCheckStateCount;
		crossCheckStateCount[0] = crossCheckStateCount[1] = crossCheckStateCount[2] = 0;
		// Walks up from startI through the set run, then further up through the unset run;
		// reaching the top edge inside the set run rejects the candidate.
		for (y = startI; y >= 0 && image.get(stateCountCenterX, y); crossCheckStateCount[1]++, y--)
			if (crossCheckStateCount[1] > maxCount)
				break;
		if (y < 0 || crossCheckStateCount[1] > maxCount)
			return null;
		for (; y >= 0 && !image.get(stateCountCenterX, y); crossCheckStateCount[0]++, y--)
			if (crossCheckStateCount[0] > maxCount)
				break;
		if (crossCheckStateCount[0] > maxCount)
			return null;
		// Then goes down from the row below startI, adding to the same middle count, and on
		// through the lower unset run; hitting the bottom edge inside the set run rejects.
		for (y = startI + 1; y < maxI && image.get(stateCountCenterX, y); crossCheckStateCount[1]++, y++)
			if (crossCheckStateCount[1] > maxCount)
				break;
		if (y == maxI || crossCheckStateCount[1] > maxCount)
			return null;
		for (; y < maxI && !image.get(stateCountCenterX, y); crossCheckStateCount[2]++, y++)
			if (crossCheckStateCount[2] > maxCount)
				break;
		if (crossCheckStateCount[2] > maxCount)
			return null;
		int crossCheckStateCountTotal = crossCheckStateCount[0] + crossCheckStateCount[1] + crossCheckStateCount[2];
		// The vertical total must differ from the horizontal total by under 40%: with 12
		// horizontally, 16 passes (5·4 = 20 < 24) but 17 fails (25 ≥ 24).
		if (5 * Math.abs(crossCheckStateCountTotal - stateCountTotal) >= 2 * stateCountTotal)
			return null;
		if (!checkStateRatio(crossCheckStateCount))
			return null;
		// y now sits just past the lower unset run, so stepping back over it and half the set run
		// gives the vertical middle.
		float centerY = y - crossCheckStateCount[2] - crossCheckStateCount[1] / 2.0f;
		if (Float.isNaN(centerY))
			return null;
		float estimatedModuleSize = (stateCount[0] + stateCount[1] + stateCount[2]) / 3.0f;
		// A stored center within one module on both axes and with a similar size is merged: the
		// average is returned and the list is left unchanged.
		for (PatternCenter center : possibleCenters) {
			float orgLenX = center.size;
			float lenX = center.x;
			float lenY = center.y;
			if (Math.abs(centerY - lenY) <= estimatedModuleSize
			&& Math.abs(centerX - lenX) <= estimatedModuleSize) {
				float diff = Math.abs(estimatedModuleSize - orgLenX);
				if (diff <= 1.0f || diff <= orgLenX) {
					float tmplenX = (lenX + centerX) / 2.0f;
					float tmplenY = (lenY + centerY) / 2.0f;
					float tmpsize = (center.size + estimatedModuleSize) / 2.0f;
					return new PatternCenter(tmplenX, tmplenY, tmpsize);
				}
			}
		}
		// With no near match, this center is kept for a later confirmation and reported, and null
		// is returned.
		PatternCenter center = new PatternCenter(centerX, centerY, estimatedModuleSize);
		possibleCenters.add(center);
		if (resultPointCallback != null)
			resultPointCallback.onPoint(center);
		return null;
	}

}
