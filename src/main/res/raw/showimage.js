// 图片页：图片按宽度显示，懒加载的真实地址放回 src，加载失败的隐藏；追加下一页后再次调用
function showImage() {
    var images = document.getElementsByTagName('img');
    for (var i = 0; i < images.length; i++) {
        var img = images[i];
        if (img.getAttribute('data-shown')) {
            continue;
        }
        img.setAttribute('data-shown', '1');
        var real = img.getAttribute('data-src') || img.getAttribute('data-original');
        if (real && img.getAttribute('src') !== real) {
            img.setAttribute('src', real);
        }
        img.style.display = 'block';
        img.style.maxWidth = '100%';
        img.style.margin = '8px auto';
        img.onerror = function () {
            this.style.display = 'none';
        };
    }
}
showImage();
