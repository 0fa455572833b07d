/* 内部页面（meta:history 等）共用：经 window.meta 取条目，列在 <ul id="list"> 中；页面自己定义 load() */
document.head.insertAdjacentHTML('beforeend', '<meta name="viewport" content="width=device-width"><style>'
    + 'body{font:15px sans-serif;margin:0 12px}ul{list-style:none;padding:0}li{padding:8px 0;border-bottom:1px solid #ddd}'
    + 'a{color:#222;text-decoration:none;word-break:break-all}small{display:block;color:#888}button{float:right}</style>');
var list = document.getElementById('list');

function esc(s) {
    return String(s == null ? '' : s).replace(/[&<>"']/g, function (c) { return '&#' + c.charCodeAt(0) + ';'; });
}

function parse(json) {
    try { return JSON.parse(json) || []; } catch (e) { return []; }
}

function day(t) {
    return t ? new Date(t).toLocaleString() : '';
}

function size(n) {
    return n >= 1048576 ? (n / 1048576).toFixed(1) + ' MB' : Math.ceil(n / 1024) + ' KB';
}

/* row(item) 给出 {href 或 open(), title, note, del(), act: {text, run()}} */
function show(items, row) {
    list.innerHTML = items.length ? '' : '<li><small>' + esc(meta.getResString('empty')) + '</small></li>';
    items.forEach(function (item) {
        var r = row(item), li = document.createElement('li');
        li.innerHTML = '<a href="' + esc(r.href || '#') + '">' + esc(r.title) + '</a><small>' + esc(r.note) + '</small>';
        if (r.open) li.firstChild.onclick = function () { r.open(); return false; };
        [['×', r.del], r.act && [r.act.text, r.act.run]].forEach(function (b) {
            if (!b || !b[1]) return;
            var button = document.createElement('button');
            button.textContent = b[0];
            button.onclick = function () { b[1](); load(); };
            li.insertBefore(button, li.firstChild);
        });
        list.appendChild(li);
    });
}

/* 下载（及图片）目录中名称相符的文件：网页、图片、视频、音频 */
function showFiles(re, dirs) {
    var found = [];
    dirs.forEach(function (d) {
        found = found.concat(parse(meta.getFileInfoArray(meta.getExternalStoragePath(d))));
    });
    show(found.filter(function (f) { return !f.dir && re.test(f.name); }), function (f) {
        return {href: 'file://' + f.path, title: f.name, note: size(f.length) + '  ' + day(f.time),
            del: function () { meta.removeFile(f.path); }};
    });
}
