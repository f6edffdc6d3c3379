/*
 * Remembers a sprite name and resolves it through Sprite.load on every getImage call, optionally
 * loading it once up front.
 */
package unnamed;

public final class ImageHolder
{
    public ImageHolder(String itemName, boolean doCache)
    {
        this.name = itemName;
        if (doCache)
            Sprite.load(this.name);
    }

    public final Sprite getImage()
    {
        return Sprite.load(this.name);
    }

    public String name;
}
